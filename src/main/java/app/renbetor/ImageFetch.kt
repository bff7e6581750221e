/*
 * Fetches one image by imageId for the provider's localeCode through scapi2Service.
 */
package app.renbetor

import com.google.gson.JsonElement
import retrofit2.Response

suspend fun SymptomContentProvider.imageFetch(imageId: String): Response<JsonElement> =
    scapi2Service.getImage(localeCode, imageId)
