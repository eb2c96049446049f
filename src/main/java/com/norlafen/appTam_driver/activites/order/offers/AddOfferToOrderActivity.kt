/*
 * Shows an order's pickup and delivery points on a map and lets the driver send a delivery price
 * offer for it. setup reads the OrderData extra, fills the address labels, asks for the map and,
 * once fine-location permission is held, starts fused location requests that fill mandoobLatLng
 * and distance (in km from the order's client point). The fused-location paths remove
 * mLocationCallback as soon as a fix arrives, so the position is a one-time snapshot rather than
 * continuous tracking. Tapping send checks the price against the bounds in Constants.aboutData,
 * then sendOffer posts it through APIClient, records it in RealTimeDataBase and closes this screen
 * and related ones through NotificationCenter.
 */
package com.norlafen.appTam_driver.activites.order.offers

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.tasks.OnSuccessListener
import com.norlafen.appTam_driver.R
import com.norlafen.appTam_driver.classes.BaseActivity
import com.norlafen.appTam_driver.classes.NotificationCenter
import com.norlafen.appTam_driver.classes.NotificationType
import com.norlafen.appTam_driver.models.OrderData
import com.norlafen.appTam_driver.utils.APIClient
import com.norlafen.appTam_driver.utils.Constants
import com.norlafen.appTam_driver.utils.RealTimeDataBase

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_add_offer_to_order.*

import java.util.Locale

class AddOfferToOrderActivity : BaseActivity(), OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    lateinit var orderData: OrderData
    /**
     * Kilometres from the order's client_lat/client_lng point to the latest fix, written by every
     * location path through getDistance. It stays 0 until a fix arrives and is sent with the
     * offer.
     */
    var distance = 0.0f
    private var locationManager: LocationManager? = null
    /**
     * Built from delivering_lat/delivering_lng. It is shown as the delivery address and carries
     * the marker labelled with R.string.you.
     */
    lateinit var userLatLng: LatLng
    /**
     * Built from client_lat/client_lng. It is shown as the pickup address, carries the store
     * marker and sets the first camera position in onMapReady.
     */
    lateinit var storeLatLng: LatLng
    /**
     * Null until onMapReady runs. Location callbacks use ?. on it, so a fix that arrives before
     * the map is ready updates the fields but moves no camera.
     */
    private var mMap: GoogleMap? = null

    /**
     * This is set only by location fixes. sendNewOffer reads it, so until a fix has arrived it asks
     * for location instead of sending an offer.
     */
    lateinit var mandoobLatLng: LatLng
    /**
     * Each startLocationUpdates call replaces this field and mLocationCallback. Every
     * removeLocationUpdates call therefore targets only the most recently registered callback.
     */
    var mLocationRequest: LocationRequest? = null
    internal var mLocationCallback: LocationCallback? = null
    var mandoobMarker: Marker? = null

    private var mLocation: Location? = null
    private var mGoogleApiClient: GoogleApiClient? = null
    private var mLocationManager: LocationManager? = null

    var disposable: Disposable? = null

    /**
     * Created lazily on the first sendOffer call, using the application context.
     */
    val client: APIClient by lazy {
        APIClient.create(applicationContext)
    }

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
     */
    val MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 99

    private var mFusedLocationClient: FusedLocationProviderClient? = null
    /**
     * Zoom used when the camera centres on the first cached fix in setup.
     */
    private val DEFAULT_ZOOM = 13

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_offer_to_order)
        setup()
    }


    /**
     * orderData and both LatLngs are assigned before getMapAsync and before any location request,
     * because onMapReady, getMarkerIcon callers and every location callback read them.
     */
    fun setup() {
        menu_btn.setOnClickListener { finish() }
        // The cast throws if the launching intent has no "orderData" extra or holds another type,
        // so callers must always supply it.
        orderData = intent.getSerializableExtra("orderData") as OrderData
        toolbarTitle.text = orderData.store_name
        userLatLng = LatLng(orderData.delivering_lat, orderData.delivering_lng)
        storeLatLng = LatLng(orderData.client_lat, orderData.client_lng)

        val mapFragment =
            supportFragmentManager.findFragmentById(R.id.mapLocation) as SupportMapFragment
        mapFragment.getMapAsync(this)

        // Geocoding runs synchronously here, before the first frame. No geocoder, no result or any
        // exception leaves the label empty.
        pickupLocationAddress.text = getAddressName(storeLatLng)
        deliveryLocationAddress.text = getAddressName(userLatLng)

        sendBtn.setOnClickListener { sendNewOffer() }

        // The alert only offers the settings screen. setup continues either way, so location
        // requests are still made while both providers are off.
        val locationEnabled = isLocation_Enabled(applicationContext)
        if (!locationEnabled)
            showAlert()

        // Without permission only the request dialog appears. Live updates then start in
        // onRequestPermissionsResult, and the cached lastLocation is not read on that path.
        if (ContextCompat.checkSelfPermission(
                this,
                android.Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(
                    android.Manifest.permission.ACCESS_FINE_LOCATION
                ),
                MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION
            )

        } else {
            mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
            startLocationUpdates()
            // The cached location can arrive before or after the first live fix. A null result
            // means nothing is cached, and mLocationCallback keeps running until its own first
            // result.
            mFusedLocationClient!!.lastLocation
                .addOnFailureListener {

                }
                .addOnSuccessListener(this, OnSuccessListener { location ->
                    if (location == null)
                        return@OnSuccessListener

                    mandoobLatLng = LatLng(location.latitude, location.longitude)
                    distance =
                        getDistance(
                            LatLng(orderData.client_lat, orderData.client_lng),
                            LatLng(
                                mandoobLatLng.latitude,
                                mandoobLatLng.longitude
                            )
                        )

                    mMap?.moveCamera(CameraUpdateFactory.newLatLng(mandoobLatLng))
                    // Re-centres on the same point and also sets zoom 13.
                    mMap?.moveCamera(
                        CameraUpdateFactory.newLatLngZoom(
                            mandoobLatLng,
                            DEFAULT_ZOOM.toFloat()
                        )
                    )

                    // Once the cached fix is used, the live callback is removed, so mandoobLatLng
                    // keeps this value unless the live callback already overwrote it.
                    if (mFusedLocationClient != null) {
                        mFusedLocationClient!!.removeLocationUpdates(mLocationCallback)
                    }
                })
        }


    }

    private val locationListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            mandoobLatLng = LatLng(location.latitude, location.longitude)

            distance = getDistance(
                LatLng(orderData.client_lat, orderData.client_lng),
                LatLng(
                    mandoobLatLng.latitude,
                    mandoobLatLng.longitude
                )
            )


            mMap?.addMarker(
                MarkerOptions().position(mandoobLatLng).flat(true)
                    .draggable(false)
            )
            mMap?.moveCamera(
                CameraUpdateFactory
                    .newLatLngZoom(mandoobLatLng, 11f)
            )
            // Remove the listener you previously added
            locationManager!!.removeUpdates(this)
        }

        override fun onProviderDisabled(provider: String) {
        }

        override fun onProviderEnabled(provider: String) {
        }

        override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {

        }
    }

    /**
     * Either the GPS or the network provider is enough to count as enabled.
     */
    private fun isLocation_Enabled(context: Context): Boolean {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(
            LocationManager.NETWORK_PROVIDER
        )
    }

    /**
     * Yes opens the system location settings. Nothing re-checks on return, so location requests
     * are not restarted by coming back. Cancel only closes the dialog.
     */
    fun showAlert() {
        val dialog = AlertDialog.Builder(this)
        dialog.setTitle(R.string.gpsActivate)
            .setMessage(R.string.gpsMsg)
            .setPositiveButton(R.string.yes) { _, _ ->
                val myIntent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                startActivity(myIntent)
            }
            .setNeutralButton(R.string.cancel) { _, _ ->
            }
        dialog.show()
    }

    /**
     * Outcomes in order: an empty field does nothing; unparsable text returns; above max or below
     * min shows a toast naming that bound; in range but no fix yet shows the location toast;
     * otherwise the offer is sent. Constants.aboutData must be non-null here, or the !! throws.
     */
    private fun sendNewOffer() {
        val priceStr = deliveryTxt.text.toString()

        if (priceStr.isNotEmpty()) {
            val price = priceStr.toDoubleOrNull() ?: return
            // Both bounds are inclusive. With min 10 and max 50, a price of 50 is sent and 50.5 is
            // rejected. An empty or unreadable field (e.g. ".") does nothing.
            if (price > Constants.aboutData!!.max_deliver_price.toDouble()) {
                Toast.makeText(
                    applicationContext,
                    getString(R.string.lessSAR, Constants.aboutData!!.max_deliver_price),
                    Toast.LENGTH_LONG
                ).show()
            } else if (price < Constants.aboutData!!.min_deliver_price.toDouble()) {
                Toast.makeText(
                    applicationContext,
                    getString(R.string.moreSAR, Constants.aboutData!!.min_deliver_price),
                    Toast.LENGTH_LONG
                ).show()
            } else if (price >= Constants.aboutData!!.min_deliver_price.toDouble() && price <= Constants.aboutData!!.max_deliver_price.toDouble()) {
                if (!::mandoobLatLng.isInitialized) {
                    Toast.makeText(applicationContext, getString(R.string.locationSettings), Toast.LENGTH_LONG).show()
                    return
                }
                // distance is widened from Float to Double, so a fix 2.5 km from the client point
                // sends 2.5.
                sendOffer(orderData.id, price, mandoobLatLng.latitude, mandoobLatLng.longitude, distance.toDouble())
            }
        }
    }

    /**
     * The request is subscribed on the io scheduler and its result is observed on the main thread,
     * so the toasts and finish run on the UI thread. The disposable field holds only the latest
     * subscription.
     */
    fun sendOffer(
        orderID: Int,
        price: Double,
        latitude: Double,
        longitude: Double,
        distance: Double
    ) {
        disposable = client.sendOffer(orderID, price, latitude, longitude, distance)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ model ->

                RealTimeDataBase.createNewOrderOffer(
                    orderData.id,
                    getSP()!!.getInt(Constants.userID),
                    orderData.user.id
                )
                Toast.makeText(
                    applicationContext,
                    getString(R.string.offerSended),
                    Toast.LENGTH_LONG
                ).show()

                // Handler() binds to the current looper, which is the main one because of
                // observeOn. The flag is set before finish, and both notifications are posted so
                // listeners for those two types can close too.
                Handler().postDelayed({
                    Constants.dismissChatFromAddOffer = true
                    finish()
                    NotificationCenter().postNotification(this@AddOfferToOrderActivity, NotificationType.CloseStoreActivity, null)
                    NotificationCenter().postNotification(this@AddOfferToOrderActivity, NotificationType.closeChatActivity, null)
                }, 10)
            }, { error ->
                Toast.makeText(applicationContext, error.localizedMessage, Toast.LENGTH_LONG).show()
            })
    }

    /**
     * Location.distanceTo returns metres, so dividing by 1000 gives kilometres: 1500 m becomes
     * 1.5f. The provider strings are only labels.
     */
    fun getDistance(latLng1: LatLng, latLng2: LatLng): Float {
        val locationA = Location("point A")

        locationA.latitude = latLng1.latitude
        locationA.longitude = latLng1.longitude

        val locationB = Location("point B")

        locationB.latitude = latLng2.latitude
        locationB.longitude = latLng2.longitude

        return (locationA.distanceTo(locationB) / 1000)
    }

    /**
     * On KitKat and later a missing setting leaves locationMode at 0, which equals
     * LOCATION_MODE_OFF, so the result is false.
     */
    fun isLocationEnabled(context: Context): Boolean {
        var locationMode = 0
        val locationProviders: String
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                locationMode =
                    Settings.Secure.getInt(context.contentResolver, Settings.Secure.LOCATION_MODE)
            } catch (e: Settings.SettingNotFoundException) {
                e.printStackTrace()
            }
            return locationMode != Settings.Secure.LOCATION_MODE_OFF
        } else {
            locationProviders = Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.LOCATION_MODE
            )
            return !TextUtils.isEmpty(locationProviders)
        }
    }

    /**
     * Both markers are added only when Glide finishes loading their images, so they can appear
     * after the camera animation. The final animateCamera to the bounds decides the view that
     * remains after the earlier moveCamera calls.
     */
    override fun onMapReady(googleMap: GoogleMap?) {
        mMap = googleMap

        // googleMap must be non-null here, or the !! throws.
        getMarkerIcon(
            applicationContext,
            R.drawable.ic_store_marker_img,
            orderData.store_name
        ) { descriptor ->
            googleMap!!.addMarker(
                MarkerOptions().position(storeLatLng)
                    .icon(descriptor)
                    .draggable(false)
            )
        }
        googleMap!!.moveCamera(CameraUpdateFactory.newLatLng(storeLatLng))

        getMarkerIcon(
            applicationContext,
            R.drawable.ic_user_marker_img,
            getString(R.string.you)
        ) { descriptor ->
            googleMap.addMarker(
                MarkerOptions().position(userLatLng)
                    .icon(descriptor)
                    .draggable(false)
            )
        }
        googleMap.moveCamera(CameraUpdateFactory.newLatLng(storeLatLng))

        // Bounds spanning the pickup and delivery points, so the camera fits both.
        val builder = LatLngBounds.Builder()
        builder.include(storeLatLng)
        builder.include(userLatLng)
        val bounds = builder.build()

        val width = resources.displayMetrics.widthPixels
        val height = resources.displayMetrics.heightPixels
        // 250 px is inset from each edge of the width by height box. On a 1080 px wide display,
        // 580 px is left horizontally for the two points.
        val padding = 250
        googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding))
    }

    /**
     * Uses only the first geocoder result and joins featureName, locality, adminArea and
     * countryName with ", ". An empty result list makes addresses[0] throw, which the catch turns
     * into "".
     */
    private fun getAddressName(latlng: LatLng): String {
        try {
            val latitude = latlng.latitude
            val longitude = latlng.longitude
            val geocoder: Geocoder
            val addresses: List<Address>
            geocoder =
                Geocoder(this, Locale.getDefault())
            if (Geocoder.isPresent()) {
                addresses =
                    geocoder.getFromLocation(latitude, longitude, 1)
                val address =
                    addresses[0].getAddressLine(0) // If any additional address line present than only, check with max available address lines by getMaxAddressLineIndex()
                val address1 = addresses[0].getAddressLine(1)
                val city = addresses[0].locality
                val state = addresses[0].adminArea
                val country = addresses[0].countryName
                val postalCode = addresses[0].postalCode
                return addresses[0].featureName + ", " + city + ", " + state + ", " + country
            }
        } catch (e: Exception) {
        }

        return ""
    }

    override fun onConnected(connectionHint: Bundle?) {
        if (ActivityCompat.checkSelfPermission(
                this,
                android.Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
            ||
            ActivityCompat.checkSelfPermission(
                this,
                android.Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
            startLocationUpdates()

            mLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient)
            if (mLocation == null) {
                startLocationUpdates()
                mFusedLocationClient!!.lastLocation
                    .addOnFailureListener {

                    }
                    .addOnSuccessListener(this, OnSuccessListener { location ->
                        if (location == null)
                            return@OnSuccessListener

                        mandoobLatLng = LatLng(location.latitude, location.longitude)
                        distance =
                            getDistance(
                                LatLng(orderData.client_lat, orderData.client_lng),
                                LatLng(
                                    mandoobLatLng.latitude,
                                    mandoobLatLng.longitude
                                )
                            )


                        if (mFusedLocationClient != null) {
                            mFusedLocationClient!!.removeLocationUpdates(mLocationCallback)
                        }
                    })
            }
            // A cached location is used directly for mandoobLatLng and distance, and live updates
            // are stopped.
            if (mLocation != null) {
                mandoobLatLng = LatLng(mLocation!!.latitude, mLocation!!.longitude)
                distance =
                    getDistance(
                        LatLng(orderData.client_lat, orderData.client_lng),
                        LatLng(
                            mandoobLatLng.latitude,
                            mandoobLatLng.longitude
                        )
                    )

                if (mFusedLocationClient != null) {
                    mFusedLocationClient?.removeLocationUpdates(mLocationCallback)
                }

            }
        }
    }

    /**
     * Builds a high-accuracy request with a 1000 ms interval and fastest interval, gets the fused
     * client again and registers a new mLocationCallback. Callbacks run on the calling thread's
     * looper, which is the main one for every caller shown.
     */
    private fun startLocationUpdates() {

        // Create the location request to start receiving updates
        mLocationRequest = LocationRequest.create()
        mLocationRequest!!.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        mLocationRequest!!.interval = (1 * 1000).toLong()
        mLocationRequest!!.fastestInterval = (1 * 1000).toLong()

        // Create LocationSettingsRequest object using location request
        val builder = LocationSettingsRequest.Builder()
        builder.addLocationRequest(mLocationRequest!!)
        val locationSettingsRequest = builder.build()

        // Check whether location settings are satisfied
        val settingsClient = LocationServices.getSettingsClient(this)
        settingsClient.checkLocationSettings(locationSettingsRequest)
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        if (ContextCompat.checkSelfPermission(
                this,
                android.Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(
                    android.Manifest.permission.ACCESS_FINE_LOCATION
                ),
                MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION
            )
        }
        // On the first non-null result the callback sets mandoobLatLng and distance, then
        // unregisters itself, so it yields one fix. It never touches the map, so the driver gets
        // no marker from this path.
        mLocationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                if (locationResult.lastLocation != null) {
                    val location = locationResult.lastLocation
                    mandoobLatLng = LatLng(location.latitude, location.longitude)
                    distance =
                        getDistance(
                            LatLng(orderData.client_lat, orderData.client_lng),
                            LatLng(
                                mandoobLatLng.latitude,
                                mandoobLatLng.longitude
                            )
                        )

                    if (mFusedLocationClient != null) {
                        mFusedLocationClient!!.removeLocationUpdates(mLocationCallback)
                    }
                }
            }
        }
        mFusedLocationClient!!.requestLocationUpdates(
            mLocationRequest,
            mLocationCallback,
            Looper.myLooper()
        )
        if (ActivityCompat.checkSelfPermission(
                this,
                android.Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
            ||
            ActivityCompat.checkSelfPermission(
                this,
                android.Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
        }
    }


    override fun onConnectionFailed(result: ConnectionResult) {
    }

    override fun onConnectionSuspended(cause: Int) {
    }

    override fun onStop() {
        super.onStop()
        // Disconnects only when a client exists and is still connected, so stopping the screen
        // twice is harmless.
        if (mGoogleApiClient != null && mGoogleApiClient!!.isConnected) {
            mGoogleApiClient!!.disconnect()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION -> {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.isNotEmpty()
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED
                ) {
                    // Only live updates start here. Unlike setup, the cached lastLocation is not
                    // read.
                    startLocationUpdates()
                } else {
                    // permission denied
                }
                return
            }
        }
    }

    /**
     * Inflates a fresh view_marker for each call so the two markers never share a view. Glide
     * loads the drawable asynchronously; onResourceReady fills the image and text, renders the
     * view to a bitmap and hands the descriptor to the listener. onLoadFailed is not overridden,
     * so a failed load never invokes the listener.
     */
    private fun getMarkerIcon(
        context: Context,
        img: Int,
        txt: String,
        listener: (BitmapDescriptor) -> Unit
    ) {
        val markerView = View.inflate(context, R.layout.view_marker, null)
        Glide.with(context).asBitmap().load(img).into(object : SimpleTarget<Bitmap>() {

            @SuppressLint("InflateParams")


            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                markerView.findViewById<ImageView>(R.id.markerImg).setImageBitmap(resource)
                markerView.findViewById<TextView>(R.id.markerTxt).text = txt
                val descriptor =
                    BitmapDescriptorFactory.fromBitmap(getBitmapFromView(markerView))
                listener.invoke(descriptor)
            }
        })
    }

    private fun getBitmapFromView(view: View): Bitmap {
        // UNSPECIFIED lets the view take its natural size. layout must follow measure before draw,
        // or nothing is drawn at the measured size. A view that measures 0 wide or high makes
        // createBitmap throw, and ARGB_8888 keeps transparency around the marker.
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)

        val bitmap = Bitmap.createBitmap(
            view.measuredWidth, view.measuredHeight,
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
        view.draw(canvas)

        return bitmap
    }
}
