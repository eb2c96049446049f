/*
 * Click handler for the order button. A logged-in user is sent to NewOrderActivity with store and
 * user details as extras; anyone else goes to LoginActivity. When the store has an id and its menu
 * is visible, at least one selected product is required and the products travel with the intent.
 * Otherwise opening hours decide, and a confirm dialog appears first when the store is closed.
 * Every navigation uses the same slide transition.
 */
package com.norlafen.appTam_driver.activites.store

import android.app.AlertDialog
import android.content.Intent
import android.os.Parcelable
import android.view.View
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout

import com.norlafen.appTam_driver.R
import com.norlafen.appTam_driver.activites.store.new_order.NewOrderActivity
import com.norlafen.appTam_driver.activites.user.auth.LoginActivity
import com.norlafen.appTam_driver.utils.Constants

import java.io.Serializable

class OrderButtonClickListener(val storeActivity: StoreActivity) :
    View.OnClickListener {
    override fun onClick(view: View) {
        // sp must be set before the button is clicked, because the non-null assertion throws
        // otherwise.
        if (storeActivity.sp!!.getBoolean(Constants.isLogged())) {
            val intent: Intent = Intent(
                storeActivity
                , NewOrderActivity::class.java
            )
            // These extras are added before any branch, so every path to NewOrderActivity carries
            // them, including the one through the closed-store dialog.
            intent.putExtra("storeName", storeActivity.store_Name)
            intent.putExtra("storeID", storeActivity.storeData.store_id as Serializable?)
            intent.putExtra("storeLat", storeActivity.storeLatLng.latitude)
            intent.putExtra("storeLng", storeActivity.storeLatLng.longitude)
            intent.putExtra("userLat", storeActivity.userLatLng.latitude)
            intent.putExtra("userLng", storeActivity.userLatLng.longitude)
            intent.putExtra("storeImgUrl", storeActivity.storeImgUrl)
            // A visible menu reflects the state set when the store details loaded, meaning the
            // store had at least one category.
            if (storeActivity.storeData.store_id != null && storeActivity.findViewById<ConstraintLayout>(
                    R.id.storeMenu
                ).visibility == View.VISIBLE) {
                    if (storeActivity.selectedProducts.size > 0) {
                        // The list is first cast to Parcelable; if that throws, the catch stores
                        // an ArrayList built from the selected products instead.
                        try {
                            intent.putExtra(
                                "selectedProducts"
                                , storeActivity.selectedProducts.toMutableList() as Parcelable
                            )
                        } catch (e: Exception) {
                            intent.putExtra(
                                "selectedProducts"
                                , ArrayList(storeActivity.selectedProducts)
                            )
                        }
                        storeActivity.startActivity(intent)
                        storeActivity
                            .overridePendingTransition(
                                R.anim.slide_in_right
                                , R.anim.slide_out_left
                            )
                    } else {
                        // With nothing selected the user stays on this screen and only sees a
                        // toast.
                        Toast
                            .makeText(
                                storeActivity.applicationContext
                                , storeActivity.getString(R.string.selectProductFromMenu)
                                , Toast.LENGTH_LONG)
                            .show()
                    }
            } else {
                // Without a visible menu, opening hours decide: open navigates at once, closed
                // asks first, and missing hours fall through to navigating at once.
                if (storeActivity.storeData.opening_hours != null && storeActivity.storeData
                        .opening_hours!!
                        .open_now){
                    storeActivity.startActivity(intent)
                    storeActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                }else if(storeActivity.storeData.opening_hours != null && !storeActivity.storeData
                        .opening_hours!!
                        .open_now){
                    // The dialog cannot be dismissed without a choice: OK launches the prepared
                    // intent through ClosedStoreConfirmListener, and Cancel only closes the
                    // dialog.
                    val builder = AlertDialog.Builder(storeActivity)
                    builder.setMessage(storeActivity.getString(R.string.cancelOrderMsg))
                        .setCancelable(false)
                        .setPositiveButton(
                            storeActivity.getString(R.string.ok)
                            , ClosedStoreConfirmListener(this, intent)
                        )
                        .setNegativeButton(
                            storeActivity.getString(R.string.cancel)
                            , ClosedStoreCancelListener
                        )
                    val alertDialog: AlertDialog = builder.create()
                    alertDialog.setTitle(storeActivity.getString(R.string.storeClosed))
                    alertDialog.show()
                }else{
                    // Reached only when opening_hours is null, so unknown hours do not block
                    // ordering.
                    storeActivity.startActivity(intent)
                    storeActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                }

            }
        } else {
            // When the user is not logged in, no order extras are built and the login screen opens
            // instead.
            val intent: Intent = Intent(storeActivity, LoginActivity::class.java)
            storeActivity.startActivity(intent)
            storeActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
        }
    }


}
