// Stand-in for Play services' GoogleSignInOptions: what a Google sign-in asks for.
package com.google.android.gms.auth.api.signin

class GoogleSignInOptions private constructor(val isEmailRequested: Boolean) {

    class Builder(options: GoogleSignInOptions) {
        private var email = options.isEmailRequested

        fun requestEmail(): Builder {
            email = true
            return this
        }

        fun build() = GoogleSignInOptions(email)
    }

    companion object {
        @JvmField
        val DEFAULT_SIGN_IN = GoogleSignInOptions(false)
    }
}
