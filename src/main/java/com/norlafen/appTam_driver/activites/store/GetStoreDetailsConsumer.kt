/*
 * Handles a loaded store-details response by storing its data on StoreActivity, rebuilding the
 * category list and attaching category and product adapters built over that same storeList. When
 * the response has categories, the menu and cover image are shown and branches are checked.
 * Otherwise place details are fetched, the menu is hidden, and the open/closed label comes from
 * the store's opening hours. The order button text set here matches the branch
 * OrderButtonClickListener later takes, since that listener checks whether the menu is visible.
 */
package com.norlafen.appTam_driver.activites.store

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.norlafen.appTam_driver.R
import com.norlafen.appTam_driver.adapters.StoreCategoriesAdapter
import com.norlafen.appTam_driver.adapters.StoreListAdapter
import com.norlafen.appTam_driver.models.StoreDetailsModel
import com.norlafen.appTam_driver.utils.Constants

import io.reactivex.functions.Consumer

internal class GetStoreDetailsConsumer(private val storeActivity: StoreActivity) : Consumer<StoreDetailsModel> {
    @Throws(Exception::class)
    override fun accept(model: StoreDetailsModel) {
        // A fresh list is created for each response, so categories from an earlier load are not
        // kept.
        storeActivity.storeList = ArrayList()
        storeActivity.storeFullData = model.data
        for (category in storeActivity.storeFullData.list) {
            // Every category starts unselected; only the first one is marked selected further
            // down, after both adapters exist.
            category.selected = false
            storeActivity.storeList.add(category)
            if (category.products.size > 0) {

            }
        }
        val categoriesAdapter = StoreCategoriesAdapter(
            storeActivity.storeList, storeActivity.applicationContext, StoreCategoryClickListener(
                storeActivity
            )
        )
        storeActivity.findViewById<RecyclerView>(R.id.categoriesRecyclerView).adapter = categoriesAdapter
        if (storeActivity.storeList.size > 0) {
        }
        storeActivity.storeListAdapter = StoreListAdapter(
            storeActivity.storeList
            , storeActivity.applicationContext
            , StoreProductClickListener(storeActivity)
        )
        storeActivity.findViewById<RecyclerView>(R.id.listRecyclerView).adapter =
            storeActivity.storeListAdapter
        // The size equals storeList's size, because each category was copied in one by one; zero
        // categories means the store is treated as having no menu.
        if (storeActivity.storeFullData.list.size > 0) {
            storeActivity.storeList[0].selected = true

            // With a menu the button asks the user to pick items, because the order listener then
            // requires at least one selected product.
            storeActivity.findViewById<Button>(R.id.orderBtn)
                .text = storeActivity.getString(R.string.selectFromMenu)

                storeActivity.findViewById<ConstraintLayout>(R.id.storeMenu).visibility =
                    View.VISIBLE
                // The cover loads only for a non-null, non-empty path, which is appended to
                // Constants.IMAGES_URL; for example, path "a.jpg" becomes IMAGES_URL + "a.jpg".
                if (storeActivity.storeFullData.cover?.path != null && storeActivity.storeFullData.cover?.path != "") {
                    Glide.with(storeActivity.applicationContext)
                        .setDefaultRequestOptions(storeActivity.requestOptions)
                        .load(Constants.IMAGES_URL + storeActivity.storeFullData.cover?.path)
                        .into(
                            storeActivity.findViewById<View>(R.id.storeCover) as ImageView
                        )
                }
            storeActivity.checkBranches()
        } else {
            storeActivity.getPlaceDetails()
            storeActivity.findViewById<ConstraintLayout>(R.id.storeMenu).visibility = View.GONE
            // Opening hours come from storeData, not from this response; when opening_hours is
            // null the label is left unchanged.
            if (storeActivity.storeData.opening_hours != null && storeActivity.storeData
                    .opening_hours!!
                    .open_now
            ) {
                storeActivity.findViewById<TextView>(R.id.openLbl).text =
                    storeActivity.getString(R.string.open)
            }else if(storeActivity.storeData.opening_hours != null && !storeActivity.storeData
                    .opening_hours!!
                    .open_now){
                // Only the closed case turns the label red; the open case keeps whatever color the
                // label already has.
                storeActivity.findViewById<TextView>(R.id.openLbl).text =
                    storeActivity.getString(R.string.close)
                storeActivity.findViewById<TextView>(R.id.openLbl)
                    .setTextColor(
                        ContextCompat.getColor(storeActivity.applicationContext,
                            R.color.redColor
                        )
                    )
            }
            // Without a menu, the order listener navigates without selected products, so the
            // button offers to order directly.
            storeActivity.findViewById<Button>(R.id.orderBtn)
                .text = storeActivity.getString(R.string.order_now)
        }
    }

}
