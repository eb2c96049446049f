/*
 * Positive-button handler for the closed-store dialog. It starts the order intent it was built
 * with from the listener's StoreActivity and applies the same slide-in-from-right transition used
 * elsewhere.
 */
package com.norlafen.appTam_driver.activites.store

import android.content.DialogInterface
import android.content.Intent

import com.norlafen.appTam_driver.R

class ClosedStoreConfirmListener(private val clickListener: OrderButtonClickListener, private val intent : Intent) : DialogInterface.OnClickListener{
    override fun onClick(dialog: DialogInterface?, which: Int) {
        clickListener.storeActivity.startActivity(intent)
        clickListener.storeActivity.overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left)
    }

}
