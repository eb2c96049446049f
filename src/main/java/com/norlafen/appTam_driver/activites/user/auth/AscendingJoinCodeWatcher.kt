/*
 * Gathers the six-field code after any edit in the watched field. It clears focus from code1 to
 * code6 and hides the keyboard. It then writes the joined text into the shared holder and the
 * activity's smsCode. Once the code is long enough, it starts verification with
 * storedVerificationId.
 */
package com.norlafen.appTam_driver.activites.user.auth

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import com.norlafen.appTam_driver.R
import kotlin.jvm.internal.Ref

class AscendingJoinCodeWatcher(private val outer: OTPActivityInitCallBacks, private val code: Ref.ObjectRef<String>): TextWatcher {

    override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {

    }
    override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) {

    }
    override fun afterTextChanged(editable: Editable?) {
        outer.activity.findViewById<EditText>(R.id.code1).clearFocus()
        outer.activity.findViewById<EditText>(R.id.code2).clearFocus()
        outer.activity.findViewById<EditText>(R.id.code3).clearFocus()
        outer.activity.findViewById<EditText>(R.id.code4).clearFocus()
        outer.activity.findViewById<EditText>(R.id.code5).clearFocus()
        outer.activity.findViewById<EditText>(R.id.code6).clearFocus()
        outer.activity.hideKeyboard()
        // Joins code1 through code6 in that order, so code1's text comes first.
        code.element = outer.activity.findViewById<EditText>(R.id.code1).text.toString() + outer.activity.findViewById<EditText>(R.id.code2).text.toString() + outer.activity.findViewById<EditText>(R.id.code3).text.toString() + outer.activity.findViewById<EditText>(R.id.code4).text.toString() + outer.activity.findViewById<EditText>(R.id.code5).text.toString() + outer.activity.findViewById<EditText>(R.id.code6).text
        outer.activity.smsCode = code.element
        // Needs more than five characters: five filled fields and one empty give length 5 and skip
        // verification, though smsCode is still updated.
        if(code.element.length > 5 && code.element != "")
            outer.activity.verifyPhoneNumberWithCode(outer.activity.storedVerificationId, code.element)
    }
}
