// Stand-in for Play services' SettingsClient: no Play services host offers a settings dialog here; the app reads no answer, so it checks nothing.
package com.google.android.gms.location

class SettingsClient internal constructor() {
    fun checkLocationSettings(request: LocationSettingsRequest) {
    }
}
