/*
 * Acts as a no-argument function that returns APIClient.createDirections() each time it is
 * invoked.
 */
package com.norlafen.appTam_driver.activites.store

import com.norlafen.appTam_driver.utils.APIClient

internal object DirectionsClientProvider : () -> APIClient {
    override fun invoke(): APIClient {
        return APIClient.createDirections()
    }
}
