// Stand-in for Play services' FusedLocationProviderApi (LocationServices.FusedLocationApi): fixes come from the platform LocationManager.
package com.google.android.gms.location

import android.location.Location
import android.os.Looper
import com.google.android.gms.common.api.GoogleApiClient

class FusedLocationProviderApi internal constructor() {

    fun getLastLocation(client: GoogleApiClient?): Location? = LocationUpdates.lastLocation(client!!.context)

    /** Updates go to [listener] on the calling thread's looper until [client] disconnects. */
    fun requestLocationUpdates(client: GoogleApiClient?, request: LocationRequest?, listener: LocationListener?) {
        val registered = LocationUpdates.request(client!!.context, listener!!, request!!, Looper.myLooper()) { listener.onLocationChanged(it) }
        client.whenDisconnected { LocationUpdates.remove(listener, registered) }
    }
}
