package extras

/**
 * A mutable [CreationExtras], so data can be added after creation.
 * Starts with a copy of the entries of [initialExtras].
 */
class MutableExtras(
    initialExtras: CreationExtras = Empty
) : CreationExtras() {
    /**
     * The entries are copied into this instance's own map, so later set calls never change
     * initialExtras.
     */
    init {
        map.putAll(initialExtras.map)
    }

    override fun <T> get(key: Key<T>): T? {
        // The cast is unchecked; set only accepts a value of the key's type, which keeps it sound.
        @Suppress("UNCHECKED_CAST")
        return map[key] as T?
    }

    /**
     * Associates the given [key] with the given [t].
     * If there is already a mapping for the [key], the value is overridden by the given [t].
     */
    operator fun <T> set(key: Key<T>, t: T) {
        // A value of null is stored as an entry, but get cannot tell it apart from an absent key.
        this.map[key] = t
    }
}
