/*
 * Fetches a parent advice topic by topicId, in the provider's localeCode, via scapi2Service.
 */
package app.renbetor

import com.google.gson.JsonElement
import retrofit2.Response

suspend fun SymptomContentProvider.pamTopicFetch(topicId: String): Response<JsonElement> =
    scapi2Service.getParentAdvice(localeCode, topicId)
