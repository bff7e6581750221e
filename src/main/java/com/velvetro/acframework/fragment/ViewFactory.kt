/*
 * Turns a show-view action into a fragment, chosen by the action's view string. Mustache views are
 * cached one per template name and the notification view is a single shared instance, so repeated
 * actions reuse the same fragment and only its showViewAction is replaced. Any other view type
 * yields null.
 */
package com.velvetro.acframework.fragment

import android.util.Log
import app.host.HostActivity
import com.velvetro.acframework.data.action.ACShowViewAction
import java.util.LinkedHashMap

open class ViewFactory(private val host: HostActivity) {

    private var notificationFragment: NotificationFragment? = null
    private val mustacheFragments = LinkedHashMap<String, MustacheFragment>()

    companion object {}

    /**
     * Returns null by default; subclasses can override it.
     */
    open fun createTemplateView(templateName: String): Any? {
        return null
    }

    open fun createView(action: ACShowViewAction): BaseFragment? {
        var fragment: BaseFragment? = null
        val viewType = action.view
        if (viewType == "ACMustache") {

            // handle template fragment
            val templateName = action.template ?: return null
            if (mustacheFragments.containsKey(templateName)) {
                fragment = mustacheFragments[templateName]
            } else {
                // create view
                fragment = MustacheFragment()
                mustacheFragments[templateName] = fragment
            }
            // Returns early, so a cached or new mustache fragment is given this action here.
            fragment?.showViewAction = action
            return fragment
        } else if (viewType == "ACNotificationView") {
            if (notificationFragment == null) {
                notificationFragment = NotificationFragment()
            }
            // Logged at error level on every notification view request.
            Log.e("ACViewFactory" , "Getting ACNotificationViewFragment")
            fragment = notificationFragment
        }

        // set current view info
        fragment?.showViewAction = action
        return fragment
    }
}
