package ui.pooling

import androidx.customview.poolingcontainer.PoolingContainerListener

/**
 * View tag holding the [PoolingContainerListener]s of a view.
 */
internal class PoolingContainerListenerHolder {
    /**
     * Release order depends on insertion order into this list.
     */
    private val listeners = mutableListOf<PoolingContainerListener>()

    fun addListener(listener: PoolingContainerListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: PoolingContainerListener) {
        listeners.remove(listener)
    }

    fun releaseAll() {
        // Releases from the last listener to the first
        for (i in listeners.indices.reversed()) {
            // Iterating indices in reverse runs the most recently added listener first; an empty
            // list does nothing.
            listeners[i].onRelease()
        }
    }
}
