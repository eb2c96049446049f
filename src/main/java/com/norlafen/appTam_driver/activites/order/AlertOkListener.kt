/*
 * Does nothing on click, so the dialog button only dismisses the dialog.
 */
package com.norlafen.appTam_driver.activites.order

import android.content.DialogInterface

internal object AlertOkListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {}
}
