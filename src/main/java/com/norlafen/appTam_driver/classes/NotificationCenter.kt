package com.norlafen.appTam_driver.classes

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.localbroadcastmanager.content.LocalBroadcastManager

/**
 * Posts in-app notifications to the receivers registered for their type, as local broadcasts:
 * the extras arrive as String extras of the intent, on the main thread.
 */
class NotificationCenter {

    fun addObserver(context: Context, type: NotificationType, receiver: BroadcastReceiver) {
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, IntentFilter(type.name))
    }

    fun removeObserver(context: Context, receiver: BroadcastReceiver) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver)
    }

    fun postNotification(context: Context, type: NotificationType, extras: HashMap<String, String>?) {
        val intent = Intent(type.name)
        extras?.forEach { (key, value) -> intent.putExtra(key, value) }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }
}
