// Stand-in for Google's sign-in screen (a sign-in service, not rebuilt): signs in one local test account at once and returns it.
package com.google.android.gms.auth.api.signin

import android.app.Activity
import android.content.Intent
import android.os.Bundle

class GoogleSignInActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val account = Intent()
            .putExtra(EMAIL, TEST_EMAIL)
            .putExtra(GIVEN_NAME, "Test")
            .putExtra(FAMILY_NAME, "User")
        setResult(RESULT_OK, account)
        finish()
    }

    companion object {
        const val TEST_EMAIL = "test.user@localhost"
        internal const val EMAIL = "email"
        internal const val GIVEN_NAME = "givenName"
        internal const val FAMILY_NAME = "familyName"
    }
}
