// Stand-in for Firebase's quota exception (the phone sign-in stand-in has no quota, so it never raises it).
package com.google.firebase

class FirebaseTooManyRequestsException(message: String) : FirebaseException(message)
