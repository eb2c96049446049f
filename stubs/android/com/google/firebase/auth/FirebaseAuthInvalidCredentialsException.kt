// Stand-in for Firebase Auth's refusal of a wrong code or phone number.
package com.google.firebase.auth

import com.google.firebase.FirebaseException

class FirebaseAuthInvalidCredentialsException(message: String) : FirebaseException(message)
