/*
 * Negative-button handler for the closed-store dialog that only cancels the dialog when one is
 * given.
 */
package com.norlafen.appTam_driver.activites.store

import android.content.DialogInterface

object ClosedStoreCancelListener : DialogInterface.OnClickListener{
    override fun onClick(dialog: DialogInterface?, which: Int) {
        dialog?.cancel()
    }

}
