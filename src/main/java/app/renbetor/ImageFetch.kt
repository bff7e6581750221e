package app.renbetor

import tb.t_2
import w6.ContentItem

/**
 * Fetches the image with the given id in the provider's current locale.
 */
suspend fun SCContentProvider.imageFetch(imageId: String): t_2<ContentItem> =
    scapI2Service.getImage(localeCode, imageId)
