// Stand-in for the Maps SDK's UiSettings: the map controls the app switches (the stand-in draws none).
package com.google.android.gms.maps

class UiSettings internal constructor() {
    var isMapToolbarEnabled = true
    var isMyLocationButtonEnabled = true
}
