package app.renbetor

import tb.t_2
import w6.ContentItem

/**
 * Fetches the first-aid table in the provider's current locale.
 */
suspend fun SCContentProvider.firstAidTableFetch(): t_2<ContentItem> =
    scapI2Service.getFirstAidTable(localeCode)
