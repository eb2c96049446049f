package com.norlafen.appTam_driver.activites.main

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.norlafen.appTam_driver.R

/**
 * An order was just placed: switch to the orders tab, which lists it.
 */
internal class OpenOrdersActivityReceiver(private val activity: MainActivity) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        activity.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId =
            R.id.action_orders
    }
}
