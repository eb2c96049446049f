// Stand-in for the Maps SDK's Polyline: a line kept by the stand-in GoogleMap (nothing is drawn).
package com.google.android.gms.maps.model

class Polyline internal constructor(options: PolylineOptions) {
    val points: List<LatLng> = ArrayList(options.points)
    val color: Int = options.color
    val width: Float = options.width
    val pattern: List<PatternItem>? = options.pattern
}
