/*
 * Passes the code2 field to the activity's requestFocusToText after each text change in whichever
 * field this watcher is attached to.
 */
package com.norlafen.appTam_driver.activites.user.auth

import android.text.Editable
import android.text.TextWatcher
import com.norlafen.appTam_driver.R

class DescendingFocusCode2Watcher(private val outer: OTPActivityInitCallBacks): TextWatcher {

    override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {

    }
    override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) {

    }
    /**
     * Fires on deletions too; the edited text is never checked.
     */
    override fun afterTextChanged(editable: Editable?) {
        outer.activity.requestFocusToText(outer.activity.findViewById(R.id.code2))
    }
}
