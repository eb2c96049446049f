// Stand-in for the Maps SDK's PolylineOptions: the points and style of a line.
package com.google.android.gms.maps.model

/**
 * Holds only points, colour, width and pattern, while the Maps SDK's PolylineOptions also sets
 * geodesic, caps, joints and more.
 */
class PolylineOptions {
    internal val points = ArrayList<LatLng>()
    internal var color = 0xff000000.toInt()
    internal var width = 10f
    internal var pattern: List<PatternItem>? = null

    fun add(vararg points: LatLng): PolylineOptions {
        this.points.addAll(points)
        return this
    }

    fun addAll(points: Iterable<LatLng>): PolylineOptions {
        this.points.addAll(points)
        return this
    }

    fun color(color: Int): PolylineOptions {
        this.color = color
        return this
    }

    fun width(width: Float): PolylineOptions {
        this.width = width
        return this
    }

    fun pattern(pattern: List<PatternItem>?): PolylineOptions {
        this.pattern = pattern
        return this
    }
}
