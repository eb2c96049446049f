// Stand-in for Play services' FusedLocationProviderClient: fixes come from the platform LocationManager.
package com.google.android.gms.location

import android.content.Context
import android.location.Location
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource

class FusedLocationProviderClient internal constructor(private val context: Context) {

    /** The last fix, or null when there is none yet. */
    val lastLocation: Task<Location?>
        get() {
            val source = TaskCompletionSource<Location?>()
            source.setResult(LocationUpdates.lastLocation(context))
            return source.task
        }

    fun requestLocationUpdates(request: LocationRequest?, callback: LocationCallback?, looper: Looper?) {
        LocationUpdates.request(context, callback!!, request!!, looper) { callback.onLocationResult(LocationResult(listOf(it))) }
    }

    fun removeLocationUpdates(callback: LocationCallback?) {
        LocationUpdates.remove(callback)
    }
}
