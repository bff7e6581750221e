package ui.pooling

import android.view.View
import android.view.ViewGroup
import androidx.core.view.allViews
import androidx.core.view.descendants
import androidx.customview.poolingcontainer.PoolingContainerListener
import androidx.customview.poolingcontainer.R

/**
 * Tag ID under which a view stores its [PoolingContainerListenerHolder].
 */
private val poolingContainerTag = R.id.pooling_container_listener_holder_tag

/**
 * Tag ID under which a view stores whether it is a pooling container.
 */
private val isPoolingContainerTag = R.id.is_pooling_container_tag

/**
 * Adds a listener that is released when this [View] or one of its ancestors releases its pools.
 */
fun addPoolingContainerListener(view: View, listener: PoolingContainerListener) {
    getListenerHolder(view).addListener(listener)
}

/**
 * Removes a listener that [addPoolingContainerListener] added to this [View].
 */
fun removePoolingContainerListener(view: View, listener: PoolingContainerListener) {
    getListenerHolder(view).removeListener(listener)
}

/**
 * Calls [PoolingContainerListenerHolder.releaseAll] on the pooling container listener
 * holders of this [View] and all of its descendants.
 */
fun releaseDescendantPools(view: View) {
    // allViews yields the view itself before its descendants, so the view's own listeners are
    // released too; holders are created on demand for views that had none.
    view.allViews.forEach {
        val listenerHolder = getListenerHolder(it)
        listenerHolder.releaseAll()
    }
}

/**
 * Calls [PoolingContainerListenerHolder.releaseAll] on the pooling container listener
 * holders of the descendants of this [ViewGroup], without releasing the listeners attached
 * to the [ViewGroup] itself.
 */
fun releaseChildPools(viewGroup: ViewGroup) {
    // descendants skips the group itself, which is the only difference from
    // releaseDescendantPools.
    viewGroup.descendants.forEach {
        val listenerHolder = getListenerHolder(it)
        listenerHolder.releaseAll()
    }
}

/**
 * Lazily creates the [PoolingContainerListenerHolder] of a view and stores it as a tag.
 *
 * @param view The view where the [PoolingContainerListenerHolder] is located.
 */
private fun getListenerHolder(view: View): PoolingContainerListenerHolder {
    // A tag under this ID that is not a holder makes the cast throw; a missing tag yields null.
    var listenerHolder = view.getTag(poolingContainerTag)
            as PoolingContainerListenerHolder?
    if (listenerHolder == null) {
        listenerHolder = PoolingContainerListenerHolder()
        // Storing the new holder means later calls on the same view reuse it instead of creating
        // another.
        view.setTag(poolingContainerTag, listenerHolder)
    }
    return listenerHolder
}

/**
 * Stores whether a view is a pooling container.
 *
 * @param view The view where the flag will be stored.
 * @param isPoolingContainer State for this view flag.
 */
fun setPoolingContainer(view: View, isPoolingContainer: Boolean) {
    // Overwrites any earlier value; setting false stores false rather than clearing the tag.
    view.setTag(isPoolingContainerTag, isPoolingContainer)
}
