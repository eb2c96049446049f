// Stand-in for Firebase Auth's phone credential: a verification id with the code typed for it.
package com.google.firebase.auth

class PhoneAuthCredential internal constructor(internal val verificationId: String, val smsCode: String) {
    override fun toString(): String = "PhoneAuthCredential($verificationId)"
}
