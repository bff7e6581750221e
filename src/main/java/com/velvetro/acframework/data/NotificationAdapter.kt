/*
 * Shows the host's shared notification store in a RecyclerView, newest first, with a glyph, title,
 * message and relative send time per row. The store is sorted once when the adapter is built and
 * is read by position on every bind. A tap goes from the view holder, which resolves the adapter
 * position, to the lambda from onCreateViewHolder, which turns that position into a notification
 * for onItemClicked.
 */
package com.velvetro.acframework.data

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.host.HostActivity
import com.velvetro.acframework.R

class NotificationAdapter(private val inflater: LayoutInflater,
                          private val host: HostActivity,
                          val onItemClicked: (ACNotification) -> Unit) :
    RecyclerView.Adapter<NotificationAdapter.NotificationViewHolder>() {

    val list: NotificationList = host.notificationStore
    init {
        list.sortByDate()
    }

    inner class NotificationViewHolder(itemView: View,
                                       onItemClicked: (Int) -> Unit) : RecyclerView.ViewHolder(itemView) {
        init {
            // Set up click listener
            itemView.setOnClickListener {
                val position = absoluteAdapterPosition
                // NO_POSITION comes back when the row is no longer bound to an item, such as
                // during a removal, so such taps are ignored.
                if (position != RecyclerView.NO_POSITION) onItemClicked(position)
            }
        }
        val icon: TextView = itemView.findViewById<TextView>(R.id.icon)
        val title: TextView = itemView.findViewById(R.id.title)
        val text: TextView = itemView.findViewById(R.id.text)
        val time: TextView = itemView.findViewById(R.id.time)
    }

    override fun onBindViewHolder(holder: NotificationViewHolder, position: Int) {
        val note = list.getNotification(position)
        var mdi = note.data_icon
        // A blank or missing data_icon falls back to the envelope icon name.
        mdi = if (mdi.isNullOrBlank()) {
            "fa-envelope"
        } else {
            note.data_icon ?: note.icon
        }
        holder.icon.text = host.getIconGlyph(2000, mdi ?: "")
        holder.icon.typeface = host.iconTypefaces?.getTypeface("fontawesome")
        holder.title.text = note.title
        holder.text.text = note.message
        // send_at is taken as epoch milliseconds and compared against now() by timeAgo.
        holder.time.text = timeAgo(note.send_at)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NotificationViewHolder {
        val view = inflater.inflate(R.layout.notification_item, parent, false)
        return NotificationViewHolder(view) { position ->
            onItemClicked(list.getNotification(position))
        }
    }

    override fun getItemCount(): Int {
        return list.size()
    }

    override fun getItemId(position: Int): Long {
        // Notifications with equal titles share an ID.
        return list.getNotification(position).title.hashCode().toLong()
    }

    companion object {
    }
}
