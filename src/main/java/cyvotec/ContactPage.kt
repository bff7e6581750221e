package cyvotec

/**
 * One page of directory search results as the server returns it: the records of this page and
 * the paging values from the response body (count, page, limit).
 */
class ContactPage<T> {
    /**
     * Starts empty, so a page with no records keeps an empty list rather than null.
     */
    val items: MutableList<T> = mutableListOf()
    var count: Int = 0
    var page: Int = 0
    // Used as a divisor for the page count, so it defaults to the page size the requests ask for.
    var limit: Int = 25
}
