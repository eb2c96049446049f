/*
 * Resets the six one-digit code boxes on the OTP screen. It empties each box, then takes focus off
 * each one, then hides the keyboard, reaching every view through the activity held by the given
 * listener.
 */
package com.norlafen.appTam_driver.activites.user.auth

import android.widget.EditText

/**
 * Touches views, so it must run on the UI thread; SignInCompleteListener posts it with
 * runOnUiThread.
 */
class ClearOtpFieldsRunnable(val listener: SignInCompleteListener): Runnable {
    override fun run() {
        // setText fires any TextWatcher on the box, such as the focus-moving watchers added when
        // the code was sent.
        listener.activity.findViewById<EditText>(com.norlafen.appTam_driver.R.id.code1).setText("")
        listener.activity.findViewById<EditText>(com.norlafen.appTam_driver.R.id.code2).setText("")
        listener.activity.findViewById<EditText>(com.norlafen.appTam_driver.R.id.code3).setText("")
        listener.activity.findViewById<EditText>(com.norlafen.appTam_driver.R.id.code4).setText("")
        listener.activity.findViewById<EditText>(com.norlafen.appTam_driver.R.id.code5).setText("")
        listener.activity.findViewById<EditText>(com.norlafen.appTam_driver.R.id.code6).setText("")
        listener.activity.findViewById<EditText>(com.norlafen.appTam_driver.R.id.code1).clearFocus()
        listener.activity.findViewById<EditText>(com.norlafen.appTam_driver.R.id.code2).clearFocus()
        listener.activity.findViewById<EditText>(com.norlafen.appTam_driver.R.id.code3).clearFocus()
        listener.activity.findViewById<EditText>(com.norlafen.appTam_driver.R.id.code4).clearFocus()
        listener.activity.findViewById<EditText>(com.norlafen.appTam_driver.R.id.code5).clearFocus()
        listener.activity.findViewById<EditText>(com.norlafen.appTam_driver.R.id.code6).clearFocus()
        listener.activity.hideKeyboard()
    }
}
