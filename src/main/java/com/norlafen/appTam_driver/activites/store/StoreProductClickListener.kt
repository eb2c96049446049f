/*
 * Handles taps in the store's product list: removing a product from the order, and opening the
 * add-product panel for a product. Both paths read and write state shared on StoreActivity
 * (storeList, selectedProducts, product and quantity) and look up its views by id. Deleting clears
 * the product's quantity and buy flag, drops it from selectedProducts, updates the order button
 * and recomputes totals. Opening the panel shows the product's image, localized name and price.
 * When the product has addons, it installs a ProductAddonAdapter whose taps toggle addon choices
 * and recompute the shown price.
 */
package com.norlafen.appTam_driver.activites.store

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.norlafen.appTam_driver.R
import com.norlafen.appTam_driver.adapters.ProductAddonAdapter
import com.norlafen.appTam_driver.adapters.StoreListAdapter
import com.norlafen.appTam_driver.models.AddonDetail
import com.norlafen.appTam_driver.models.StoreProduct
import com.norlafen.appTam_driver.utils.LocaleHelper

class StoreProductClickListener(private val activity: StoreActivity) : StoreListAdapter.StoreListAdapterClickListener {
    override fun onDeleteClick(position: Int, childPosition: Int, item: StoreProduct) {
        activity.storeList[position].products[childPosition].quantity = 0
        activity.storeList[position].products[childPosition].buy = false

        if (activity.selectedProducts.size > 0) {
            // Removal happens on a copy, so the loop never changes the list it is iterating. Every
            // entry whose id matches is removed, so duplicates all go.
            val selectedProductsTemp: MutableList<StoreProduct> = ArrayList()
            selectedProductsTemp.addAll(activity.selectedProducts)

            for (product in activity.selectedProducts) {
                if (product.id == activity.storeList[position].products[childPosition].id) {
                    selectedProductsTemp.remove(product)
                }
            }

            activity.selectedProducts = selectedProductsTemp
        }

        // This is checked after removal: if the order is now empty, the button asks the user to
        // pick from the menu and the totals bar hides.
        if (activity.selectedProducts.size <= 0) {
            activity.findViewById<Button>(R.id.orderBtn).text = activity.getString(R.string.selectFromMenu)
            val totalLayout = activity.findViewById<ConstraintLayout>(R.id.totalLayout)
            totalLayout.visibility = View.GONE
        } else {
            activity.findViewById<Button>(R.id.orderBtn).text = activity.getString(R.string.order_now)
        }

        val recyclerView = activity.findViewById<RecyclerView>(R.id.listRecyclerView)
        val adapter = recyclerView.adapter
        adapter?.notifyDataSetChanged()
        // Totals are recomputed last, after the product's quantity and buy flag have been cleared.
        activity.getTotal()
    }

    override fun onBtnClick(position: Int, childPosition: Int, item: StoreProduct) {
        val orderBtn = activity.findViewById<Button>(R.id.orderBtn)
        orderBtn.visibility = View.GONE
        val addProductLayout = activity.findViewById<ConstraintLayout>(R.id.addProductLayout)
        addProductLayout.visibility = View.VISIBLE
        activity.product = item
        // Each time the panel opens, the count starts at 1, whatever the previous product's count
        // was.
        activity.quantity = 1
        val productQuantityLbl = activity.findViewById<TextView>(R.id.productQuantityLbl)
        productQuantityLbl.text = activity.quantity.toString()
        Glide.with(activity.applicationContext)
            .setDefaultRequestOptions(activity.requestOptions)
            .load(activity.product!!.image)
            .into(activity.findViewById<ImageView>(R.id.productImg_))


        // The check uses contains, so any language string holding "ar" selects the Arabic name.
        // Both name labels receive the same text.
        if (LocaleHelper.getLanguage(activity.applicationContext)!!.contains("ar")) {
            activity.findViewById<TextView>(R.id.productName__).text = activity.product!!.name_ar
            activity.findViewById<TextView>(R.id.productName_).text = activity.product!!.name_ar
        } else {
            activity.findViewById<TextView>(R.id.productName__).text = activity.product!!.name_en
            activity.findViewById<TextView>(R.id.productName_).text = activity.product!!.name_en
        }
        // At first only the base price is shown; tax and addon prices are added only once an addon
        // is tapped.
        activity.findViewById<TextView>(R.id.productPriceLbl).text = activity.product!!.price + " " + activity.getString(R.string.sar)

        val recyclerView = activity.findViewById<RecyclerView>(R.id.listRecyclerView)
        recyclerView.isClickable = false

        if (activity.product!!.addons.size > 0) {
            val productAddonAdapter = ProductAddonAdapter(activity.product!!.addons, activity.applicationContext, object : ProductAddonAdapter.ProductAddonAdapterClickListener {
                override fun onBtnClick(position: Int, childPosition: Int, item: AddonDetail) {

                    // Finds every addon group holding a detail equal to the tapped one. Each such
                    // group runs the clear-and-toggle steps below.
                    for ((addonIndex, addon) in activity.product!!.addons.withIndex()) {
                        for (addonDetail in addon.details) {
                            if (addonDetail == item) {
                                // Single-choice addon: clear the previous selection first
                                if (activity.product!!.addons[addonIndex].type == 1) {
                                    for ((detailIndex, _) in activity.product!!.addons[addonIndex].details.withIndex()) {
                                        activity.product!!.addons[addonIndex].details[detailIndex].buy = false
                                    }
                                }

                                // The toggle searches all groups again and flips buy only where a
                                // price exists. After the clear above, a tapped priced detail in a
                                // single-choice group always ends up selected, even if it was
                                // selected before.
                                for ((otherAddonIndex, otherAddon) in activity.product!!.addons.withIndex()) {
                                    for ((otherDetailIndex, otherDetail) in otherAddon.details.withIndex()) {
                                        if (otherDetail == item) {
                                            if (activity.product!!.addons[otherAddonIndex].details[otherDetailIndex].price != null) {
                                                activity.product!!.addons[otherAddonIndex].details[otherDetailIndex].buy = !activity.product!!.addons[otherAddonIndex].details[otherDetailIndex].buy

                                                activity.findViewById<RecyclerView>(R.id.addonsRecyclerView).adapter!!.notifyDataSetChanged()
                                            }

                                        }
                                    }
                                }
                            }
                        }
                    }
                    activity.findViewById<TextView>(R.id.productQuantityLbl).text = activity.quantity.toString()

                    // Tax is a percentage string; for example, "15" becomes 0.15.
                    val tax: Double
                    if (activity.product!!.tax != null) {
                        tax = (activity.product!!.tax.toDouble() / 100)
                    } else {
                        tax = 0.0
                    }
                    var price = 0.0
                    if (activity.product!!.price != null) {
                        price = activity.product!!.price.toDouble()
                    }


                    var productAssociatedPrice = 0.0
                    for (addon in activity.product!!.addons) {
                        for (detail in addon.details) {
                            if (detail.buy && detail.price != null && detail.price != "") {
                                // Addon prices are multiplied by quantity, so each item carries
                                // its own addons, just as it carries the base price.
                                productAssociatedPrice += detail.price.toDouble() * activity.quantity.toDouble()
                            }
                        }
                    }


                    // Tax applies only to the base price. Example: price 20, tax 15, quantity 2
                    // and one bought addon at 5 give (0.15*20 + 20)*2 + 5*2 = 46 + 10 = 56 SAR.
                    activity.findViewById<TextView>(R.id.productPriceLbl).text =
                        (((tax * price) + price) * activity.quantity.toDouble() + productAssociatedPrice).toString() + " " + activity.getString(R.string.sar)


                }
            })


            activity.findViewById<RecyclerView>(R.id.addonsRecyclerView).adapter = productAddonAdapter


            activity.findViewById<RecyclerView>(R.id.addonsRecyclerView).visibility = View.VISIBLE
        } else {
            // Products without addons hide the addons list. The earlier adapter stays attached but
            // is not shown.
            activity.findViewById<RecyclerView>(R.id.addonsRecyclerView).visibility = View.GONE
        }

    }
}
