package com.norlafen.appTam_driver.activites.order

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View

import com.norlafen.appTam_driver.R

/**
 * Confirms before cancelling the order. The dialog cannot be dismissed by back or an outside
 * touch; only Yes calls cancelOrder, and No just closes it.
 */
internal class CancelOrderClickListener(private val activity: OrderChatActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        val builder1 = AlertDialog.Builder(activity)
        builder1.setMessage(activity.getString(R.string.cancelOrderMsg))
            .setCancelable(false)
            .setPositiveButton(
                activity.getString(R.string.yes)
            ) { dialog12, id -> activity.cancelOrder() }
            .setNegativeButton(
                activity.getString(R.string.no)
            ) { dialog1, id -> dialog1.cancel() }

        val dialog1 = builder1.create()
        dialog1.setTitle(activity.getString(R.string.cancelOrder))
        dialog1.show()
    }
}
