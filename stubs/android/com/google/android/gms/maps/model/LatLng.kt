// Stand-in for the Maps SDK's LatLng (android-maps-utils' PolyUtil links against its fields and constructor).
package com.google.android.gms.maps.model

data class LatLng(@JvmField val latitude: Double, @JvmField val longitude: Double)
