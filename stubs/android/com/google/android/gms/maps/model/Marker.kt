// Stand-in for the Maps SDK's Marker: a marker kept by the stand-in GoogleMap (nothing is drawn).
package com.google.android.gms.maps.model

class Marker internal constructor(options: MarkerOptions) {
    var position: LatLng = requireNotNull(options.latLng) { "MarkerOptions needs a position" }
    val icon: BitmapDescriptor? = options.icon
    val isDraggable: Boolean = options.draggable
    val isFlat: Boolean = options.flat

    /** The stand-in shows no info windows, so there is none to hide. */
    fun hideInfoWindow() {
    }
}
