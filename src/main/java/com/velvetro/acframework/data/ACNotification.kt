/*
 * A notification record stamped with its creation times, with equality based on its content
 * fields.
 */
package com.velvetro.acframework.data

import json.JsonableBase

class ACNotification(title: String, message: String, icon: String?) : JsonableBase() {
    var title: String
    var message: String
    var icon: String? = null
    var data_icon: String? = null
    var action: String? = null
    var url: String? = null
    var date: Long = 0
    var viewed: Boolean = false
    var sent: Long = 0
    var send_at : Long = 0
    var messageId: String? = null
    var content_link:String ?= null

    init {
        this.title = title
        this.message = message
        this.icon = icon

        // date comes from nowWithOffset(0) and send_at from the system clock in milliseconds, both
        // set at construction.
        date = nowWithOffset(0).time
        send_at = System.currentTimeMillis()
    }

    /**
     * Yields empty title and message, so isEmpty is true.
     */
    constructor() : this("", "", "") {

    }

    fun isEmpty(): Boolean {
        // The icon is ignored; only title and message decide emptiness.
        return title.isNullOrBlank() && message.isNullOrBlank()
    }

    override fun equals(other: Any?): Boolean {
        if (other is ACNotification) {
            // Only title, message, icon and url are compared; dates, viewed, action and ids do not
            // affect equality.
            return title == other.title && message == other.message && icon == other.icon && url == other.url
        }

        return false
    }

    override fun toString(): String {
        return "t=$title  m=$message  i=$icon  di=$data_icon  a=$action  u=$url"
    }

    companion object {
        private const val TAG = "ACNotification"
    }
}
