/*
 * Holds three fixed limits and a retry count as private compile-time constants; callers can read
 * each one only through its getter and cannot change it.
 */
package app.renbetor

object ConfigValues {

    private const val smallLimit = 6570
    private const val mediumLimit = 7665
    private const val largeLimit = 43800
    private const val retryCount = 21

    fun getLargeLimit(): Int {
        return largeLimit
    }

    fun getSmallLimit(): Int {
        return smallLimit
    }

    fun getMediumLimit(): Int {
        return mediumLimit
    }

    fun getRetryCount(): Int {
        return retryCount
    }

}
