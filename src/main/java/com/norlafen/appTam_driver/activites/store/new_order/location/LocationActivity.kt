/*
 * Lets the user pick a point on a map and hands it back to the caller as the doubles locationLat
 * and locationLng with RESULT_OK. The current pick lives in userLatLng. The userLat/userLng extras
 * seed it, and several callbacks later overwrite it: the fused location fix and its updates,
 * my-location taps, marker drags, and the camera target whenever the map stops moving. Whichever
 * callback runs last wins. setup wires the map, the location client and the buttons. onMapReady
 * adds the map listeners and centres the camera once userLatLng holds a value.
 */
package com.norlafen.appTam_driver.activites.store.new_order.location

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.norlafen.appTam_driver.R
import com.norlafen.appTam_driver.classes.BaseActivity

/**
 * Serves as its own map, client-connection, location-update and marker-drag callback, so each of
 * these events reaches the methods below.
 */
class LocationActivity : BaseActivity(), OnMapReadyCallback,
    GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener,
    LocationListener, GoogleMap.OnMarkerDragListener {

    lateinit var mFusedLocationClient: FusedLocationProviderClient
    /**
     * Null until onMapReady hands over the map.
     */
    private var mMap: GoogleMap? = null

    internal var userMarker: Marker? = null
    internal var storeMarker: Marker? = null
    private var mLocationManager: LocationManager? = null
    /**
     * Must hold a value (the userLat extra or the device's fix) before the confirm button reads it,
     * or lateinit throws.
     */
    lateinit var userLatLng: LatLng
    lateinit var storeLatLng: LatLng
    private var locationManager: LocationManager? = null
    private var listener: LocationListener? = null
    /**
     * Request code sent with every permission request; the permission result carries it back.
     */
    val PERMISSION_ID = 42

    private var mLocation: Location? = null
    /**
     * Built and connected in setup; the connection callbacks below run against it.
     */
    private var mGoogleApiClient: GoogleApiClient? = null
    /**
     * Assigned in startLocationUpdates just before it is passed to the location API.
     */
    private lateinit var mLocationRequest: LocationRequest
    // Location updates intervals in milliseconds
    private val UPDATE_INTERVAL: Long = 10 * 60 * 1000.toLong() /* 10 mins */
    /**
     * 300000 ms; updates may arrive this often when other requests already produce fixes.
     */
    private val FASTEST_INTERVAL: Long = 5 * 60 * 1000.toLong() /* 5 mins */

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_location)

        setup()
    }

    fun setup() {
        // The !! throws if the layout has no map fragment with this id.
        val mapFragment = supportFragmentManager.findFragmentById(R.id.mapLocation) as SupportMapFragment?
        mapFragment!!.getMapAsync(this)
        // Read here so that onMapReady finds a value to centre the camera on; if userLng is
        // missing it falls back to 0.0.
        if (intent.hasExtra("userLat")) {
            userLatLng = LatLng(intent.getDoubleExtra("userLat", 0.0), intent.getDoubleExtra("userLng", 0.0))
        }

        findViewById<Button>(R.id.menu_btn).setOnClickListener {
            finish()
        }
        mGoogleApiClient = GoogleApiClient.Builder(applicationContext)
            .addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this)
            .addApi(LocationServices.API)
            .build()
        // Connecting is asynchronous; onConnected or onConnectionFailed reports the outcome later.
        mGoogleApiClient!!.connect()
        mLocationManager =
            getSystemService(Context.LOCATION_SERVICE) as LocationManager


        // The Boolean result is ignored; the call is made for its permission request and settings
        // dialog.
        checkLocation()

        findViewById<Button>(R.id.confirmLocationBtn).setOnClickListener {
            val intent = Intent()
            // Returns the latest pick, whichever callback set it.
            intent.putExtra("locationLat", userLatLng.latitude)
            intent.putExtra("locationLng", userLatLng.longitude)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }


        // Loads the user-marker drawable off the main flow and places it, labelled with the "you"
        // string, into the markerView_ view in the layout once the bitmap is ready.
        Glide.with(applicationContext)
            .asBitmap()
            .load(R.drawable.ic_user_marker_img)
            .into(object : SimpleTarget<Bitmap>() {
                override fun onResourceReady(
                    resource: Bitmap,
                    transition: com.bumptech.glide.request.transition.Transition<in Bitmap>?
                ) {
                    findViewById<View>(R.id.markerView_).apply {
                        findViewById<ImageView>(R.id.markerImg).setImageBitmap(resource)
                        findViewById<TextView>(R.id.markerTxt).setText(getString(R.string.you))
                    }

                }
            })
    }

    /**
     * Returns true when at least one provider is on. isLocationEnabled runs twice here, and each
     * run issues its own permission request.
     */
    private fun checkLocation(): Boolean {
        if (!isLocationEnabled())
            showAlert()
        return isLocationEnabled()
    }

    /**
     * Returns false only when both the GPS and the network providers are off. It requests
     * permissions on every call, even when they are already granted.
     */
    private fun isLocationEnabled(): Boolean {
        requestPermissions()
        locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager

        if (!locationManager!!.isProviderEnabled(LocationManager.GPS_PROVIDER) && !locationManager!!.isProviderEnabled(
                LocationManager.NETWORK_PROVIDER
            )
        ) {
            return false
        }
        return true
    }

    /**
     * Coarse and fine location are requested together under PERMISSION_ID.
     */
    private fun requestPermissions() {
        ActivityCompat.requestPermissions(
            this, arrayOf(
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
            ), PERMISSION_ID
        )
    }

    /**
     * The positive button opens the system location-source settings; the negative button only
     * dismisses the dialog.
     */
    private fun showAlert() {
        val dialog = AlertDialog.Builder(this)
        dialog.setTitle(getString(R.string.enableLocation))
            .setMessage(getString(R.string.locationSettings))
            .setPositiveButton(
                getString(R.string.locationSetting)
            ) { _, _ ->
                val myIntent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                startActivity(myIntent)
            }
            .setNegativeButton(getString(R.string.Cancel)) { _, _ -> }
        dialog.show()
    }


    /**
     * Builds a new request on each call. Without either location permission it returns silently.
     * Updates are requested only while the client is connected; otherwise it reconnects so that
     * onConnected can call it again.
     */
    protected fun startLocationUpdates() {
        // Create the location request
        mLocationRequest = LocationRequest.create()
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
            .setInterval(UPDATE_INTERVAL)
            .setFastestInterval(FASTEST_INTERVAL)
        // Request location updates
        if (ActivityCompat.checkSelfPermission(
                applicationContext,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                applicationContext,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        if (mGoogleApiClient != null) {
            if (mGoogleApiClient!!.isConnected) {
                LocationServices.FusedLocationApi.requestLocationUpdates(
                    mGoogleApiClient,
                    mLocationRequest,
                    this
                )
            } else {
                mGoogleApiClient!!.connect()
            }
        } else {
            mGoogleApiClient!!.connect()
        }

    }

    /**
     * Without either permission it returns before touching userLatLng. Otherwise it starts updates
     * and then tries the cached last fix.
     */
    override fun onConnected(bundle: Bundle?) {
        if (ActivityCompat.checkSelfPermission(
                applicationContext,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                applicationContext,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }

        // If connected start location updates
        if (mGoogleApiClient!!.isConnected) {
            startLocationUpdates()
        } else {
            mGoogleApiClient!!.connect()
        }
        // Null when the provider has no cached fix yet; in that case the pick waits for
        // onLocationChanged.
        mLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient)
        if (mLocation == null) {
            if (mGoogleApiClient!!.isConnected) {
                startLocationUpdates()
            } else {
                mGoogleApiClient!!.connect()
            }
        }
        // If a last location is known use its lat and long
        if (mLocation != null) {
            // Replaces any value that came from the userLat extra with the device's fix.
            userLatLng = LatLng(mLocation!!.latitude, mLocation!!.longitude)

        }


    }

    /**
     * Reconnects straight away; a later onConnected restarts the updates.
     */
    override fun onConnectionSuspended(cause: Int) {
        mGoogleApiClient!!.connect()
    }

    /**
     * Only logs the error code. userLatLng keeps whatever the extras gave it.
     */
    override fun onConnectionFailed(connectionResult: ConnectionResult) {
        println("Connection failed. Error: " + connectionResult.errorCode)
    }

    /**
     * Each delivered update replaces the pick, even one the user chose by moving the map.
     */
    override fun onLocationChanged(location: Location) {
        userLatLng = LatLng(location.latitude, location.longitude)
    }


    /**
     * Applies the map UI settings, installs every map listener, and then makes a single camera
     * move.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap
        mMap!!.uiSettings.apply {
            isMapToolbarEnabled = false
        }
        mMap!!.uiSettings.isMyLocationButtonEnabled = true

        // The my-location layer needs a granted location permission (without one the map throws
        // SecurityException), so it stays off until the screen opens with the permission.
        if (ActivityCompat.checkSelfPermission(
                applicationContext,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(
                applicationContext,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        )
            mMap!!.isMyLocationEnabled = true

        // Returning false keeps the map's default marker handling, which shows the info window and
        // centres the camera on the marker.
        googleMap.setOnMarkerClickListener {
            mMap!!.uiSettings.apply {
                isMapToolbarEnabled = false
            }

            return@setOnMarkerClickListener false
        }
        googleMap.setOnMapClickListener {

            mMap!!.uiSettings.apply {
                isMapToolbarEnabled = false
            }

        }
        googleMap.setOnMarkerDragListener(this)
        // Receives the tapped blue-dot location as it; it becomes the pick only when a provider is
        // on.
        googleMap.setOnMyLocationClickListener {

            if (!isLocationEnabled()) {
                showAlert()
            } else {
                userLatLng = LatLng(it.latitude, it.longitude)
            }

        }
        // Returning false lets the map do its default move to the device location. The idle
        // listener then stores the new camera target.
        googleMap.setOnMyLocationButtonClickListener {
            if (!isLocationEnabled()) {
                showAlert()
            } else {
                // myLocation can be null before the first fix; the resulting exception is
                // swallowed and the pick stays as it was.
                try {
                    val myLocation = googleMap.myLocation
                    userLatLng = LatLng(myLocation.latitude, myLocation.longitude)
                } catch (e: Exception) {
                }
            }
            return@setOnMyLocationButtonClickListener false
        }
        // Fires after every pan, zoom or programmatic move, so the pick becomes the point at the
        // centre of the map.
        googleMap.setOnCameraIdleListener {
            userLatLng = googleMap.cameraPosition.target
        }






        // Zoom 16 frames street level. This camera move also triggers the idle listener, which
        // stores the same point again.
        // Without a userLat extra the pick is the device's fix, which onConnected sets.
        if (::userLatLng.isInitialized)
            mMap!!.moveCamera(CameraUpdateFactory.newLatLngZoom(userLatLng, 16.0f))


    }

    override fun onMarkerDrag(marker: Marker) {
    }

    /**
     * The point where a dragged marker is dropped becomes the pick.
     */
    override fun onMarkerDragEnd(marker: Marker) {
        this.userLatLng = marker.position
    }

    override fun onMarkerDragStart(marker: Marker) {
    }

    /**
     * Inflates view_marker, puts the loaded image and txt into it, renders the view to a bitmap
     * and passes the descriptor to listener. The listener runs only after the image loads; no call
     * is made if loading fails.
     */
    private fun getMarkerIcon(
        context: Context,
        img: Int,
        txt: String,
        listener: (descriptor: BitmapDescriptor?) -> Unit
    ) {
        val markerView = View.inflate(context, R.layout.view_marker, null)
        Glide.with(context)
            .asBitmap()
            .load(img)
            .into(object : SimpleTarget<Bitmap>() {
                override fun onResourceReady(
                    resource: Bitmap,
                    transition: com.bumptech.glide.request.transition.Transition<in Bitmap>?
                ) {
                    markerView.apply {
                        findViewById<ImageView>(R.id.markerImg).setImageBitmap(resource)
                        findViewById<TextView>(R.id.markerTxt).setText(txt)
                        val markerIcon: BitmapDescriptor =
                            BitmapDescriptorFactory.fromBitmap(getBitmapFromView(this))
                        listener(markerIcon)
                    }

                }
            })

    }

    /**
     * Measuring with UNSPECIFIED lets the view take its natural size. layout must follow before
     * draw so the children have positions; a zero measured width or height makes createBitmap
     * throw.
     */
    private fun getBitmapFromView(view: View): Bitmap {
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        val bitmap =
            Bitmap.createBitmap(view.measuredWidth, view.measuredHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
        view.draw(canvas)
        return bitmap
    }
}
