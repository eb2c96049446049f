package com.norlafen.appTam_driver.classes

import android.graphics.Rect
import android.view.View

import androidx.recyclerview.widget.RecyclerView

/**
 * Leaves space (in px, set through SpacesItemDecoration(space)) around every item of a list.
 */
class SpacesItemDecoration : RecyclerView.ItemDecoration() {

    private var space = 0

    fun SpacesItemDecoration(space: Int) {
        this.space = space
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.set(space, space, space, space)
    }
}
