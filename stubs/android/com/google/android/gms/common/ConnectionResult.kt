// Stand-in for Play services' ConnectionResult: why a GoogleApiClient could not connect.
package com.google.android.gms.common

class ConnectionResult(val errorCode: Int)
