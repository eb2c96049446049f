package com.norlafen.appTam_driver.utils

import android.content.Context

import com.norlafen.appTam_driver.R

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Dates travel in UTC: the server writes "yyyy-MM-dd'T'HH:mm:ss" (any fraction or zone suffix is
 * ignored), the realtime database "yyyy-MM-dd HH:mm:ss". Both parsers read either form.
 */
private fun utcFormat(pattern: String) =
    SimpleDateFormat(pattern, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC"); isLenient = false }

private fun parse(date: String, vararg patterns: String): Date {
    for (pattern in patterns) {
        try {
            return utcFormat(pattern).parse(date)!!
        } catch (e: ParseException) {
        }
    }
    throw ParseException("Unparseable date: $date", 0)
}

/** A server timestamp. Throws ParseException when it is neither form. */
fun asDate(date: String): Date = parse(date, "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss")

/** A timestamp written by asString_. Throws ParseException when it is neither form. */
fun asDate_(date: String): Date = parse(date, "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss")

/** The day alone, for sorting; never throws, anything unreadable sorts as the oldest. */
fun asShortDate(date: String?): Date =
    try { utcFormat("yyyy-MM-dd").parse(date ?: "") ?: Date(0) } catch (e: ParseException) { Date(0) }

/** The form the realtime database keeps. */
fun Date.asString_(): String = utcFormat("yyyy-MM-dd HH:mm:ss").format(this)

/** A chat message's time as shown, in the device's zone. */
fun asDisplayString(date: Date): String = SimpleDateFormat("yyyy-MM-dd hh:mm a", Locale.getDefault()).format(date)

/** The order status slug in the app's language; an unknown slug is shown as it is. */
fun getOrderStatus(slug: String, context: Context): String = when (slug) {
    "pending" -> context.getString(R.string.pending)
    "send" -> context.getString(R.string.status_send)
    "waiting" -> context.getString(R.string.status_waiting)
    "accepted" -> context.getString(R.string.status_accepted)
    "on_progress" -> context.getString(R.string.status_on_progress)
    "received" -> context.getString(R.string.status_received)
    "on_way" -> context.getString(R.string.status_on_way)
    "arrived" -> context.getString(R.string.status_arrived)
    "delivered" -> context.getString(R.string.status_delivered)
    "canceled" -> context.getString(R.string.status_canceled)
    else -> slug
}
