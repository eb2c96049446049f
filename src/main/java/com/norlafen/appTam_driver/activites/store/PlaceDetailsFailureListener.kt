package com.norlafen.appTam_driver.activites.store

import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.OnFailureListener

/**
 * Failures leave the store screen as it is; only an ApiException is inspected.
 */
internal object PlaceDetailsFailureListener : OnFailureListener {
    override fun onFailure(exception: Exception) {
        if (exception is ApiException) {
            // The status code is read but not acted upon.
            exception.statusCode
        }

    }
}
