package com.norlafen.appTam_driver.activites.main

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.norlafen.appTam_driver.activites.user.auth.LoginActivity

/**
 * The user logged out: start over at the login screen and drop the main screen.
 */
internal class OpenHomeActivityReceiver(private val activity: MainActivity) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val loginIntent = Intent(activity, LoginActivity::class.java)
        loginIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        activity.startActivity(loginIntent)
        activity.finish()
    }
}
