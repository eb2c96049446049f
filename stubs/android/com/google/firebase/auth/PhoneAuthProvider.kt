// Stand-in for Firebase Auth's phone verification: no SMS leaves; the code is logged as the SMS would bring it.
package com.google.firebase.auth

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.firebase.FirebaseException
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.TimeUnit

class PhoneAuthProvider private constructor() {

    /** Sends a new 6-digit code to [phoneNumber] (+ and digits) and reports it through [callbacks] on the main looper. */
    fun verifyPhoneNumber(
        phoneNumber: String,
        timeout: Long,
        unit: TimeUnit,
        activity: Activity,
        callbacks: OnVerificationStateChangedCallbacks,
        forceResendingToken: ForceResendingToken? = null,
    ) {
        val handler = Handler(Looper.getMainLooper())
        if (!phoneNumber.matches(Regex("\\+[0-9]{6,15}"))) {
            handler.post { callbacks.onVerificationFailed(FirebaseAuthInvalidCredentialsException("Invalid phone number: $phoneNumber")) }
            return
        }
        val code = String.format("%06d", random.nextInt(1000000))
        val verificationId = UUID.randomUUID().toString()
        synchronized(codes) {
            codes[verificationId] = code
            lastSmsCode = code
        }
        Log.i("PhoneAuthProvider", "SMS to $phoneNumber: your verification code is $code")
        handler.post { callbacks.onCodeSent(verificationId, ForceResendingToken()) }
    }

    class ForceResendingToken internal constructor()

    abstract class OnVerificationStateChangedCallbacks {
        abstract fun onVerificationCompleted(credential: PhoneAuthCredential)
        abstract fun onVerificationFailed(e: FirebaseException)
        open fun onCodeSent(verificationId: String, token: ForceResendingToken) {}
    }

    companion object {
        private val provider by lazy { PhoneAuthProvider() }
        private val random = SecureRandom()
        private val codes = HashMap<String, String>()

        /** The last code sent, as the SMS would bring it: read by tests. */
        @JvmStatic
        @Volatile
        var lastSmsCode: String? = null
            private set

        @JvmStatic
        fun getInstance(): PhoneAuthProvider = provider

        @JvmStatic
        fun getCredential(verificationId: String, smsCode: String): PhoneAuthCredential {
            require(verificationId.isNotEmpty() && smsCode.isNotEmpty()) { "A verification id and a code are needed" }
            return PhoneAuthCredential(verificationId, smsCode)
        }

        internal fun codeFor(verificationId: String): String? = synchronized(codes) { codes[verificationId] }
    }
}
