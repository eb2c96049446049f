// Stand-in for the Maps SDK's GoogleMap (a renderer): draws nothing; keeps the markers, polylines and camera the app sets and fires its listeners.
package com.google.android.gms.maps

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions

class GoogleMap internal constructor(private val context: Context) {

    fun interface OnMarkerClickListener {
        fun onMarkerClick(marker: Marker): Boolean
    }

    fun interface OnMapClickListener {
        fun onMapClick(point: LatLng)
    }

    interface OnMarkerDragListener {
        fun onMarkerDragStart(marker: Marker)
        fun onMarkerDrag(marker: Marker)
        fun onMarkerDragEnd(marker: Marker)
    }

    fun interface OnMyLocationClickListener {
        fun onMyLocationClick(location: Location)
    }

    fun interface OnMyLocationButtonClickListener {
        fun onMyLocationButtonClick(): Boolean
    }

    fun interface OnCameraIdleListener {
        fun onCameraIdle()
    }

    /** Stand-in: the markers and polylines on the map, for a run to read. */
    val markers = ArrayList<Marker>()
    val polylines = ArrayList<Polyline>()

    val uiSettings = UiSettings()

    var cameraPosition = CameraPosition(LatLng(0.0, 0.0), 2f)
        private set

    /** Like the real map, the my-location layer needs a location permission. */
    var isMyLocationEnabled = false
        set(enabled) {
            if (enabled && !hasLocationPermission()) throw SecurityException("my location needs ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION")
            field = enabled
        }

    /** The device's last fix; throws while there is none. */
    val myLocation: Location
        get() = checkNotNull((context.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
            .getLastKnownLocation(LocationManager.GPS_PROVIDER)) { "no location fix yet" }

    private var markerClickListener: OnMarkerClickListener? = null
    private var mapClickListener: OnMapClickListener? = null
    private var markerDragListener: OnMarkerDragListener? = null
    private var myLocationClickListener: OnMyLocationClickListener? = null
    private var myLocationButtonClickListener: OnMyLocationButtonClickListener? = null
    private var cameraIdleListener: OnCameraIdleListener? = null

    private val handler = Handler(Looper.getMainLooper())
    private val cameraIdle = Runnable { cameraIdleListener?.onCameraIdle() }

    fun addMarker(options: MarkerOptions): Marker = Marker(options).also { markers.add(it) }

    fun addPolyline(options: PolylineOptions): Polyline = Polyline(options).also { polylines.add(it) }

    /** Moves at once; the camera idle listener runs afterwards on the main looper, once for moves made together. */
    fun moveCamera(update: CameraUpdate) {
        cameraPosition = update.applyTo(cameraPosition)
        handler.removeCallbacks(cameraIdle)
        handler.post(cameraIdle)
    }

    fun animateCamera(update: CameraUpdate) = moveCamera(update)

    fun setOnMarkerClickListener(listener: OnMarkerClickListener?) {
        markerClickListener = listener
    }

    fun setOnMapClickListener(listener: OnMapClickListener?) {
        mapClickListener = listener
    }

    fun setOnMarkerDragListener(listener: OnMarkerDragListener?) {
        markerDragListener = listener
    }

    fun setOnMyLocationClickListener(listener: OnMyLocationClickListener?) {
        myLocationClickListener = listener
    }

    fun setOnMyLocationButtonClickListener(listener: OnMyLocationButtonClickListener?) {
        myLocationButtonClickListener = listener
    }

    fun setOnCameraIdleListener(listener: OnCameraIdleListener?) {
        cameraIdleListener = listener
    }

    /** Stand-in: the user taps [marker]; unless the listener consumes the tap, the camera centres on it. */
    fun clickMarker(marker: Marker) {
        if (markerClickListener?.onMarkerClick(marker) != true) moveCamera(CameraUpdateFactory.newLatLng(marker.position))
    }

    /** Stand-in: the user taps the map at [point]. */
    fun clickMap(point: LatLng) {
        mapClickListener?.onMapClick(point)
    }

    /** Stand-in: the user drags a draggable [marker] to [point]. */
    fun dragMarker(marker: Marker, point: LatLng) {
        if (!marker.isDraggable) return
        markerDragListener?.onMarkerDragStart(marker)
        marker.position = point
        markerDragListener?.onMarkerDrag(marker)
        markerDragListener?.onMarkerDragEnd(marker)
    }

    /** Stand-in: the user taps the my-location dot. */
    fun clickMyLocation() {
        if (isMyLocationEnabled) myLocationClickListener?.onMyLocationClick(myLocation)
    }

    /** Stand-in: the user taps the my-location button; unless the listener consumes it, the camera goes to the fix. */
    fun clickMyLocationButton() {
        if (!isMyLocationEnabled || !uiSettings.isMyLocationButtonEnabled) return
        if (myLocationButtonClickListener?.onMyLocationButtonClick() != true) {
            val location = myLocation
            moveCamera(CameraUpdateFactory.newLatLng(LatLng(location.latitude, location.longitude)))
        }
    }

    private fun hasLocationPermission() =
        listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            .any { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
}
