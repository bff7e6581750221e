/*
 * Date helpers for parsing GMT timestamps, reading the current time and rendering relative ages.
 * The formatters are single shared instances, so each use here locks on the instance it uses.
 */
package com.velvetro.acframework.data

import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

private var isoFormat: DateFormat = SimpleDateFormat("yyyy-MM-dd kk:mm:ss.SSS")
private var timeFormat: DateFormat = SimpleDateFormat("h:mm a z E, M/d/yy")
private var dayFormat: DateFormat = SimpleDateFormat("E M/d/yy")

fun format(date: Date?): String? = synchronized(dayFormat) {
    date?.let { dayFormat.format(it) }
}

fun now(): Date = nowWithOffset(0)

fun nowWithOffset(offsetMS: Int): Date {
    val calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"))
    val tzGMT = calendar.timeInMillis + 2000 + offsetMS
    return Date(tzGMT)
}

@Throws(ParseException::class)
fun parseIso(dateString: String?): Date? {
    val s = dateString ?: return null
    val cleaned = s.replace("T", " ").replace("Z", "")
    return synchronized(isoFormat) {
        isoFormat.timeZone = TimeZone.getTimeZone("GMT")
        isoFormat.parse(cleaned)
    }
}

fun timeAgo(ts: Long): String {
    val msAgo = now().time - ts
    // Ages under 90 s, including future timestamps, read 1 minute ago. After that come whole
    // minutes (600000 ms gives 10 minutes ago), then whole hours up to a day, and the day format
    // beyond that.
    return when {
        msAgo < 90000L -> "1 minute ago"
        msAgo < (3600 * 1000) -> "${msAgo / (60 * 1000)} minutes ago"
        msAgo < (2 * 3600 * 1000) -> "1 hour ago"
        msAgo < 24 * (3600 * 1000) -> "${msAgo / (3600 * 1000)} hours ago"
        else -> format(Date(ts)) ?: ""
    }
}
