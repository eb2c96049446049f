/*
 * Keeps the newest chat message in view when the layout's bottom edge moves up.
 */
package com.norlafen.appTam_driver.activites.order

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.norlafen.appTam_driver.R

internal class ChatLayoutChangeListener(private val activity: OrderChatActivity) : View.OnLayoutChangeListener {
    override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
        // Only a smaller bottom with more than two messages triggers this. The scroll to the last
        // index runs 100 ms later instead of inside the layout callback.
        if (bottom < oldBottom && activity.chatMessagesList.size > 2) {
            activity.findViewById<RecyclerView>(R.id.chatRecyclerView).postDelayed(object : Runnable {
                override fun run() {
                    activity.findViewById<RecyclerView>(R.id.chatRecyclerView).smoothScrollToPosition(activity.chatMessagesList.size - 1)
                }
            }, 100)
        }
    }
}
