// Stand-in for Play services' OnSuccessListener.
package com.google.android.gms.tasks

fun interface OnSuccessListener<in TResult> {
    fun onSuccess(result: TResult)
}
