// Stand-in for Play services' GoogleSignInResult: the account, when the sign-in succeeded.
package com.google.android.gms.auth.api.signin

class GoogleSignInResult internal constructor(val signInAccount: GoogleSignInAccount?) {
    val isSuccess: Boolean
        get() = signInAccount != null
}
