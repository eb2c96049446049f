/*
 * Asks for confirmation before cancelling an order. A click shows a titled dialog whose yes button
 * calls activity.cancelOrder() and whose no button only closes the dialog.
 */
package com.norlafen.appTam_driver.activites.order

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View

import com.norlafen.appTam_driver.R

internal class CancelOrderClickListener(private val activity: OrderChatActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        val builder = AlertDialog.Builder(activity)
        // setCancelable(false) stops back presses and outside taps from closing the dialog, so one
        // of the two buttons must be pressed.
        builder.setMessage(activity.getString(R.string.cancelOrderMsg))
            .setCancelable(false)
            .setPositiveButton(
                activity.getString(R.string.yes)
            ) { _, _ -> activity.cancelOrder() }
            .setNegativeButton(
                activity.getString(R.string.no)
            ) { dialog, _ -> dialog.cancel() }

        val dialog = builder.create()
        dialog.setTitle(activity.getString(R.string.cancelOrder))
        dialog.show()
    }
}
