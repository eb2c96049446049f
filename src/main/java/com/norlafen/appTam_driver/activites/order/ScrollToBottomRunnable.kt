/*
 * Scrolls a list so the item at lastItemPosition sits flush against the list's bottom edge.
 */
package com.norlafen.appTam_driver.activites.order

import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

internal class ScrollToBottomRunnable(
    private val layoutManager: LinearLayoutManager,
    private val lastItemPosition: Int,
    private val recyclerView: RecyclerView
) : Runnable {
    override fun run() {
        val itemView = layoutManager.findViewByPosition(lastItemPosition)
        // Nothing happens if that item has no laid-out view. The offset is the list height minus
        // the item height: 800 and 200 place the item's top 600 pixels down.
        if (itemView != null) {
            val offset = recyclerView.measuredHeight - itemView.measuredHeight
            layoutManager.scrollToPositionWithOffset(lastItemPosition, offset)
        }
    }
}
