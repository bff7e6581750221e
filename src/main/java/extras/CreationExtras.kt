package extras

/**
 * A key-value map with type safe access that can provide extra data to relevant APIs.
 *
 * @see Key a key for a value in the extras.
 */
abstract class CreationExtras {

    /**
     * An empty implementation of the CreationExtras
     */
    object Empty : CreationExtras() {
        /**
         * Every lookup on the empty extras misses, whatever key is asked for, so callers always
         * see null.
         */
        override fun <T> get(key: Key<T>): T? = null
    }

    /**
     * Key for the values in the CreationExtras.
     */
    interface Key<T>

    /**
     *  The map of data contained in this instance of CreationExtras
     */
    val map: MutableMap<Key<*>, Any?> = mutableMapOf()

    /**
     * Returns value from the extras associated with the given [key] or `null` if such key
     * is not found.
     *
     * @param key of the element whose value you want to return.
     * @return value from the extras associated with the given [key] or `null` if such key
     * is not found.
     */
    abstract operator fun <T> get(key: Key<T>): T?

}
