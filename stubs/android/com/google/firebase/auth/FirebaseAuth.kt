// Stand-in for Firebase Auth: phone sign-in accepts the code that PhoneAuthProvider sent, and refuses any other.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource

class FirebaseAuth private constructor() {
    fun signInWithCredential(credential: PhoneAuthCredential): Task<AuthResult> {
        val source = TaskCompletionSource<AuthResult>()
        if (PhoneAuthProvider.codeFor(credential.verificationId) == credential.smsCode) {
            // The result carries no user and no signed-in state is kept, unlike Firebase Auth.
            source.setResult(AuthResult())
        } else {
            source.setException(FirebaseAuthInvalidCredentialsException("The SMS code does not match the code that was sent"))
        }
        return source.task
    }

    companion object {
        private val auth by lazy { FirebaseAuth() }

        @JvmStatic
        fun getInstance(): FirebaseAuth = auth
    }
}
