// Stand-in for Play services' OnFailureListener.
package com.google.android.gms.tasks

fun interface OnFailureListener {
    fun onFailure(exception: Exception)
}
