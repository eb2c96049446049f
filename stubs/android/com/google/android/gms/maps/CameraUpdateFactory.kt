// Stand-in for the Maps SDK's CameraUpdateFactory: camera moves to a point or onto a box (web Mercator zoom levels).
package com.google.android.gms.maps

import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import kotlin.math.PI
import kotlin.math.ln
import kotlin.math.log2
import kotlin.math.max
import kotlin.math.min
import kotlin.math.tan

object CameraUpdateFactory {
    private const val MIN_ZOOM = 2f
    private const val MAX_ZOOM = 21f

    @JvmStatic
    fun newLatLng(latLng: LatLng) = CameraUpdate { CameraPosition(latLng, it.zoom) }

    @JvmStatic
    fun newLatLngZoom(latLng: LatLng, zoom: Float) = CameraUpdate { CameraPosition(latLng, zoom.coerceIn(MIN_ZOOM, MAX_ZOOM)) }

    /** Centres [bounds] in a map of [width] x [height] px at the closest zoom that keeps [padding] px free at each edge. */
    @JvmStatic
    fun newLatLngBounds(bounds: LatLngBounds, width: Int, height: Int, padding: Int) = CameraUpdate {
        // At zoom z the whole world is 256 * 2^z px wide.
        val lngFraction = (bounds.northeast.longitude - bounds.southwest.longitude) / 360
        val latFraction = (mercatorY(bounds.northeast.latitude) - mercatorY(bounds.southwest.latitude)) / (2 * PI)
        val zoomX = log2(max(1, width - 2 * padding) / 256.0 / lngFraction)
        val zoomY = log2(max(1, height - 2 * padding) / 256.0 / latFraction)
        CameraPosition(bounds.center, min(zoomX, zoomY).toFloat().coerceIn(MIN_ZOOM, MAX_ZOOM))
    }

    private fun mercatorY(latitude: Double) = ln(tan(PI / 4 + Math.toRadians(latitude) / 2))
}
