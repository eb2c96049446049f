// Stand-in for Play services' GoogleSignInApi (Auth.GoogleSignInApi): the sign-in intent opens the stand-in GoogleSignInActivity.
package com.google.android.gms.auth.api.signin

import android.content.Intent
import com.google.android.gms.common.api.GoogleApiClient

class GoogleSignInApi internal constructor() {

    fun getSignInIntent(client: GoogleApiClient): Intent = Intent(client.context, GoogleSignInActivity::class.java)

    /** A failed result (isSuccess false) when the intent holds no account, as after a cancelled sign-in. */
    fun getSignInResultFromIntent(data: Intent?): GoogleSignInResult? {
        val email = data?.getStringExtra(GoogleSignInActivity.EMAIL) ?: return GoogleSignInResult(null)
        return GoogleSignInResult(
            GoogleSignInAccount(email, data.getStringExtra(GoogleSignInActivity.GIVEN_NAME), data.getStringExtra(GoogleSignInActivity.FAMILY_NAME))
        )
    }
}
