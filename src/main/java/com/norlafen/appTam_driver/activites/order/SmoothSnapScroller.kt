/*
 * A smooth scroller that returns the given snapMode as both its vertical and horizontal snap
 * preference. This lets the caller choose start, end or any alignment for the target view.
 */
package com.norlafen.appTam_driver.activites.order

import android.content.Context

import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

class SmoothSnapScroller(private val recyclerView: RecyclerView, private val snapMode : Int, context: Context?) : LinearSmoothScroller(context)  {

    override fun getVerticalSnapPreference(): Int {
        return snapMode
    }

    override fun getHorizontalSnapPreference(): Int {
        return snapMode
    }
}
