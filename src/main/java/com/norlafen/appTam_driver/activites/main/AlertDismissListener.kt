/*
 * Dialog button handler that takes no action when any button is clicked.
 */
package com.norlafen.appTam_driver.activites.main

import android.content.DialogInterface

internal object AlertDismissListener : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {}

}
