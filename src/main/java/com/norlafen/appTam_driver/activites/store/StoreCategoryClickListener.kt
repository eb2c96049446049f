/*
 * Reacts to a tap on a category chip by marking only that category as selected in the activity's
 * storeList. It then redraws the categories bar and smoothly scrolls the main NestedScrollView to
 * the matching section of the product list.
 */
package com.norlafen.appTam_driver.activites.store

import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import com.norlafen.appTam_driver.R
import com.norlafen.appTam_driver.adapters.StoreCategoriesAdapter

class StoreCategoryClickListener(private val activity: StoreActivity) : StoreCategoriesAdapter.StoreCategoriesAdapterClickListener {
    override fun onBtnClick(position: Int, view: View) {
        for (category in activity.storeList) {
            category.selected = false
        }
        activity.storeList[position].selected = true

        activity.findViewById<RecyclerView>(R.id.categoriesRecyclerView).adapter!!.notifyDataSetChanged()
        val storeListRecyclerViewY: Float = activity.findViewById<RecyclerView>(R.id.listRecyclerView).y


        // The list's child at the same index as the tapped category is taken as that category's
        // section.
        val sectionView = activity.findViewById<RecyclerView>(R.id.listRecyclerView).getChildAt(position)


        // Scroll so the selected section sits just below the categories bar
        var scrollVal: Float = storeListRecyclerViewY + sectionView.y
        val categoriesLayout = activity.findViewById<ConstraintLayout>(R.id.categoriesLayout)
        // Example: a list top at 400 px, a section at 250 px within the list and a 120 px bar give
        // a scroll target of 400 + 250 - 120 = 530.
        scrollVal -= categoriesLayout.height.toFloat()
        activity.findViewById<NestedScrollView>(R.id.mainScrollView).smoothScrollTo(0, scrollVal.toInt())
    }
}
