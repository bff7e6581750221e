package app.renbetor

import tb.t_2
import w6.ContentItem

/**
 * Fetches the parent-advice topic with the given id in the provider's current locale.
 */
suspend fun SCContentProvider.pamTopicFetch(topicId: String): t_2<ContentItem> =
    scapI2Service.getParentAdvice(localeCode, topicId)
