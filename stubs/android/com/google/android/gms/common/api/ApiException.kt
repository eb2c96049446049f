// Stand-in for Play services' ApiException: a failed call, with its status code.
package com.google.android.gms.common.api

class ApiException(val statusCode: Int, message: String?) : Exception("$statusCode: $message")
