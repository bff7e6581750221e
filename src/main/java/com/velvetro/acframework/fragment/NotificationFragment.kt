/*
 * Shows the notification feed in a RecyclerView and acknowledges the notifications each time the
 * screen resumes. When a host is attached, onCreateView builds the adapter. Its tap handler opens
 * the notification's URL or runs its action, then logs a selection event. The view model's
 * LiveData only caches the latest list in notifications. onResume uses that cached list to mark
 * everything viewed in the host's store and to send one acknowledgement per notification.
 */
package com.velvetro.acframework.fragment

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import app.host2.LayoutIds
import com.pelrolin.myach.R.id as ViewIds
import app.notification.sendAckResponse
import app.notification.NotificationViewModel
import com.velvetro.acframework.data.ACNotification
import com.velvetro.acframework.data.NotificationAdapter
import com.velvetro.acframework.data.action.ACAction
import com.velvetro.acframework.data.action.ACOpenURLAction

open class NotificationFragment : BaseFragment() {
    companion object NotificationFragmentCompanion

    private val viewModel: NotificationViewModel by viewModels()

    /** set when the view is created with a host attached */
    lateinit var adapter: NotificationAdapter

    /**
     * Null until the view model first emits; it holds only the most recent emission.
     */
    private var notifications: List<ACNotification>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        Log.e("ACNotificationViewFrag", "Create Notification View")
        val view = inflater.inflate(LayoutIds.notificationFragment, container, false)

        val list = view.findViewById<RecyclerView>(ViewIds.notificationList)
        list.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))

        acHost?.let {
            adapter = NotificationAdapter(inflater, it) { notification ->
                if (notification.url != null) {
                    val openUrlAction = ACOpenURLAction(it)
                    openUrlAction.url = notification.url
                    openUrlAction.execute()
                }
                else if (notification.action != null) {
                    val action = ACAction(it)
                    // The action string is parsed as a URL into a generic ACAction, which is then
                    // turned into its subclass and executed.
                    action.fromURLString(notification.action)
                    action.getSubclassAction().execute()
                }
                it.logEvent("select_from_notification_feed",
                        "title" to notification.title,
                        "message" to notification.message)
            }
            list.adapter = adapter
            it.setToolbarTitle("Notifications")
        }

        // Bound to the view lifecycle, so updates stop once the view is destroyed; it stores the
        // data but does not touch the adapter.
        viewModel.notifications.observe(viewLifecycleOwner) { data ->
            notifications = data
        }

        return view
    }
    /**
     * Runs one sendAckResponse per cached notification in the fragment's lifecycleScope. A
     * notification without messageId sends the fixed fallback text in its place.
     */
    private fun sendAcknowledgements() {
        if (notifications != null) {
            for (notification in notifications!!){
                val messageId = notification.messageId ?: "No message ID"
                sendAckResponse(
                    lifecycleScope,
                    requireContext(),
                    messageId
                )
            }
        }
    }

    /**
     * If the list has not arrived yet, markAllViewed still runs but no acknowledgements are sent
     * on this resume.
     */
    override fun onResume() {
        super.onResume()

        // mark all the notifications as viewed
        acHost?.notificationStore?.markAllViewed()


        // send acknowledge response
        sendAcknowledgements()
    }
}
