// Stand-in part of Play services' fused location: fixes come from the platform LocationManager's GPS provider (a device), one registration per listener or callback.
package com.google.android.gms.location

import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper

internal object LocationUpdates {
    private val registered = HashMap<Any, Pair<LocationManager, android.location.LocationListener>>()

    fun lastLocation(context: Context): Location? =
        manager(context).getLastKnownLocation(LocationManager.GPS_PROVIDER)

    /** Replaces an earlier registration of [key]; returns the platform listener now registered. */
    fun request(context: Context, key: Any, request: LocationRequest, looper: Looper?, deliver: (Location) -> Unit): android.location.LocationListener {
        remove(key)
        val manager = manager(context)
        val listener = android.location.LocationListener { deliver(it) }
        registered[key] = manager to listener
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.interval, 0f, listener, looper ?: Looper.getMainLooper())
        return listener
    }

    fun remove(key: Any?) {
        registered.remove(key)?.let { (manager, listener) -> manager.removeUpdates(listener) }
    }

    /** Removes the registration of [key] only while it is still [listener]. */
    fun remove(key: Any, listener: android.location.LocationListener) {
        if (registered[key]?.second === listener) remove(key)
    }

    /** The app's manager: one device, whichever context (an activity's has a manager of its own here) asks. */
    private fun manager(context: Context) = context.applicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
}
