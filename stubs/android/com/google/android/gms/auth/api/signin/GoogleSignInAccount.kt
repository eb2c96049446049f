// Stand-in for Play services' GoogleSignInAccount: the signed-in Google account.
package com.google.android.gms.auth.api.signin

class GoogleSignInAccount internal constructor(val email: String?, val givenName: String?, val familyName: String?)
