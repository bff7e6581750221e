/*
 * Fetches the first aid table for the provider's localeCode through scapi2Service.
 */
package app.renbetor

import com.google.gson.JsonElement
import retrofit2.Response

suspend fun SymptomContentProvider.firstAidTableFetch(): Response<JsonElement> =
    scapi2Service.getFirstAidTable(localeCode)
