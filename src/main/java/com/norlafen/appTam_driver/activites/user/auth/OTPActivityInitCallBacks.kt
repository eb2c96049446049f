package com.norlafen.appTam_driver.activites.user.auth

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout

import com.github.ybq.android.spinkit.SpinKitView
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.FirebaseException
import com.google.firebase.FirebaseTooManyRequestsException
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthProvider
import com.norlafen.appTam_driver.utils.LocaleHelper

import kotlin.jvm.internal.Ref

/**
 * Drives the OTPActivity screen from Firebase phone verification events: sign in, show errors,
 * start the countdown and wire the code fields.
 */
class OTPActivityInitCallBacks(val activity: OTPActivity) : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
    override fun onVerificationCompleted(credential: PhoneAuthCredential) {
        // This callback will be invoked in two situations:
        // 1 - Instant verification. In some cases the phone number can be instantly
        //     verified without needing to send or enter a verification code.
        // 2 - Auto-retrieval. On some devices Google Play services can automatically
        //     detect the incoming verification SMS and perform verification without
        //     user action.

        activity.signInWithPhoneAuthCredential(credential)
        // Sign-in is already under way without a typed code, so the resend countdown started in
        // onCodeSent is stopped.
        activity.timer.cancel()

    }

    override fun onVerificationFailed(e: FirebaseException) {
        // This callback is invoked when an invalid request for verification is made,
        // for instance if the phone number format is not valid.
        activity.findViewById<SpinKitView>(com.norlafen.appTam_driver.R.id.spin_kit5).visibility = View.GONE
        // Only the two exception types below get extra handling; any other failure is just printed
        // after the spinner is hidden.
        println("onVerificationFailed $e")
        if (e is FirebaseAuthInvalidCredentialsException) {
            // Invalid request
            println("Invalid phone number.")
        } else if (e is FirebaseTooManyRequestsException) {
            // The SMS quota for the project has been exceeded
            val coordinatorLayout =
                activity.findViewById<View>(android.R.id.content)
            Snackbar.make(
                coordinatorLayout,
                "Quota exceeded.",
                Snackbar.LENGTH_SHORT
            ).show()
        }
    }

    override fun onCodeSent(
        verificationId: String,
        token: PhoneAuthProvider.ForceResendingToken,
    ) {
        // The SMS verification code has been sent to the provided phone number, we
        // now need to ask the user to enter the code and then construct a credential
        // by combining the code with a verification ID.

        // Save verification ID and resending token so we can use them later
        activity.storedVerificationId = verificationId
        // The ID is needed to build a credential from the typed code, and the token is needed to
        // request a resend.
        activity.resendToken = token



        // The countdown runs only once an SMS has actually been sent.
        activity.timer.start()

        // Watchers are added here only when all six fields already hold text; otherwise this
        // callback adds none. addTextChangedListener appends, so each further call stacks another
        // set.
        if (activity.findViewById<EditText>(com.norlafen.appTam_driver.R.id.code1).text.isNotEmpty() &&
            activity.findViewById<EditText>(com.norlafen.appTam_driver.R.id.code2).text.isNotEmpty() &&
            activity.findViewById<EditText>(com.norlafen.appTam_driver.R.id.code3).text.isNotEmpty() &&
            activity.findViewById<EditText>(com.norlafen.appTam_driver.R.id.code4).text.isNotEmpty() &&
            activity.findViewById<EditText>(com.norlafen.appTam_driver.R.id.code5).text.isNotEmpty() &&
            activity.findViewById<EditText>(com.norlafen.appTam_driver.R.id.code6).text.isNotEmpty()
        ) {
            // Shared between the watchers of the last field
            val text = Ref.ObjectRef<String>()
            // Starts empty and is shared with the watcher on the field typed last.
            text.element = ""
            // Throws if no language is stored.
            val language = LocaleHelper.getLanguage(activity.applicationContext)!!
            // Any language string containing "ar" takes this branch. Fields are then wired from
            // code6 down to code1 to follow right-to-left entry, so code1 is the last field.
            if (language.contains("ar"))
            { // arabic language

                activity.findViewById<EditText>(com.norlafen.appTam_driver.R.id.code6)
                    .addTextChangedListener(DescendingFocusCode5Watcher(this))
                activity.findViewById<EditText>(com.norlafen.appTam_driver.R.id.code5)
                    .addTextChangedListener(DescendingFocusCode4Watcher(this))
                activity.findViewById<EditText>(com.norlafen.appTam_driver.R.id.code4)
                    .addTextChangedListener(DescendingFocusCode3Watcher(this))
                activity.findViewById<EditText>(com.norlafen.appTam_driver.R.id.code3)
                    .addTextChangedListener(DescendingFocusCode2Watcher(this))
                activity.findViewById<EditText>(com.norlafen.appTam_driver.R.id.code2)
                    .addTextChangedListener(DescendingFocusCode1Watcher(this))
                activity.findViewById<EditText>(com.norlafen.appTam_driver.R.id.code1)
                    .addTextChangedListener(DescendingJoinCodeWatcher(this, text))

            } else {
                activity.findViewById<EditText>(com.norlafen.appTam_driver.R.id.code1)
                    .addTextChangedListener(AscendingFocusCode2Watcher(this))
                activity.findViewById<EditText>(com.norlafen.appTam_driver.R.id.code2)
                    .addTextChangedListener(AscendingFocusCode3Watcher(this))
                activity.findViewById<EditText>(com.norlafen.appTam_driver.R.id.code3)
                    .addTextChangedListener(AscendingFocusCode4Watcher(this))
                activity.findViewById<EditText>(com.norlafen.appTam_driver.R.id.code4)
                    .addTextChangedListener(AscendingFocusCode5Watcher(this))
                activity.findViewById<EditText>(com.norlafen.appTam_driver.R.id.code5)
                    .addTextChangedListener(AscendingFocusCode6Watcher(this))
                activity.findViewById<EditText>(com.norlafen.appTam_driver.R.id.code6)
                    .addTextChangedListener(AscendingJoinCodeWatcher(this, text))
            }
        }
        // Shown whether or not watchers were attached above.
        activity.findViewById<LinearLayout>(com.norlafen.appTam_driver.R.id.linearLayout4).visibility =
            View.VISIBLE
    }
}
