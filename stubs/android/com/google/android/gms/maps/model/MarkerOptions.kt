// Stand-in for the Maps SDK's MarkerOptions: what a marker is made of.
package com.google.android.gms.maps.model

/**
 * Holds only position, icon, draggable and flat, while the Maps SDK's MarkerOptions also offers
 * title, snippet, anchor and more.
 */
class MarkerOptions {
    internal var latLng: LatLng? = null
    internal var icon: BitmapDescriptor? = null
    internal var draggable = false
    internal var flat = false

    fun position(latLng: LatLng): MarkerOptions {
        this.latLng = latLng
        return this
    }

    fun icon(icon: BitmapDescriptor?): MarkerOptions {
        this.icon = icon
        return this
    }

    fun draggable(draggable: Boolean): MarkerOptions {
        this.draggable = draggable
        return this
    }

    fun flat(flat: Boolean): MarkerOptions {
        this.flat = flat
        return this
    }
}
