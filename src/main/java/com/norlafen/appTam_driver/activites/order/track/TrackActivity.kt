/*
 * Tracks an order on a map: the store and delivery points get fixed markers, and a vehicle marker
 * follows location fixes that arrive as JSON broadcasts, with the straight-line distance from the
 * vehicle to the delivery point shown as text. onCreate runs setup, which must read the order
 * extra first, because the map callback, the receiver and the distance text all read orderData and
 * the two LatLng fields filled from it. The map arrives later in onMapReady, which stores it in
 * mMap; until then the receiver drops fixes. The receiver is registered with NotificationCenter in
 * setup and removed in onDestroy.
 */
package com.norlafen.appTam_driver.activites.order.track

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.location.Location
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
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
import com.google.gson.GsonBuilder
import com.norlafen.appTam_driver.R
import com.norlafen.appTam_driver.classes.BaseActivity
import com.norlafen.appTam_driver.classes.NotificationCenter
import com.norlafen.appTam_driver.classes.NotificationType
import com.norlafen.appTam_driver.models.CurrentLocationModel
import com.norlafen.appTam_driver.models.OrderData
import com.norlafen.appTam_driver.utils.APIClient

import io.reactivex.disposables.Disposable

class TrackActivity : BaseActivity(), OnMapReadyCallback {

    val client: APIClient  by lazy {
        APIClient.createDirections()
    }

    var disposable: Disposable? = null
    /**
     * When true, the next accepted driver fix also refits the camera to include the vehicle, then
     * it is cleared so the refit happens once; it comes from the "firstTime" extra and defaults to
     * false.
     */
    var firstTime = false
    /**
     * Both positions are lateinit and set in setup, so reading them before setup throws.
     */
    lateinit var storeLatLng : LatLng
    lateinit var userLatLng : LatLng
    lateinit var orderData: OrderData

    private var mMap: GoogleMap? = null
    /**
     * Vehicle marker: null until the first fix that arrives after the map is ready, then moved in
     * place on every later fix.
     */
    internal var mandoobMarker: Marker? = null


    /**
     * Shared Glide options for the driver photo: a placeholder while loading and Glide's automatic
     * disk-cache choice.
     */
    private val requestOptions = RequestOptions()
        .placeholder(R.drawable.ic_17)
        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)


    /**
     * Receives location broadcasts routed through NotificationCenter under
     * NotificationType.location.
     */
    private val mandoobCurrentLocation = object : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {

            // The extra holds a JSON CurrentLocationModel whose location list is read as latitude
            // at index 0 and longitude at index 1.
            val userActiveLocation = intent.getStringExtra("userActiveLocation")

            val gson = GsonBuilder().create()
            val driverLocation =
                gson.fromJson(userActiveLocation, CurrentLocationModel::class.java)

            // A null parse, a null location list or an empty list leaves the map untouched.
            if (driverLocation != null && driverLocation.location != null && driverLocation.location.size > 0) {
                // Moving the existing marker keeps a single vehicle marker instead of stacking a
                // new one on each fix.
                if (mandoobMarker != null) {
                    mandoobMarker!!.position = LatLng(
                        driverLocation.location[0].toDouble(),
                        driverLocation.location[1].toDouble()
                    )
                } else {
                    // The icon is the map_vehicle_icon drawable, downsampled and then scaled to
                    // 108 by 108 px by resizeMapIcons.
                    val marker = MarkerOptions()
                        .position(
                            LatLng(
                                driverLocation.location[0].toDouble(),
                                driverLocation.location[1].toDouble()
                            )
                        )
                        .icon(
                            BitmapDescriptorFactory.fromBitmap(
                                resizeMapIcons(
                                    "map_vehicle_icon",
                                    108,
                                    108
                                )
                            )
                        )
                        .draggable(false)
                    // Until the map is ready the fix is skipped; a later one places the marker.
                    mandoobMarker = mMap?.addMarker(marker) ?: return
                }
                // The distance runs from the vehicle to the delivery point and is refreshed on
                // every accepted fix.
                getDistance(
                    findViewById(R.id.farFromTxt),
                    mandoobMarker!!.position,
                    LatLng(orderData.delivering_lat, orderData.delivering_lng)
                )
                // Fits the store, delivery point and vehicle in one view with padding of 10% of
                // the screen width; for example, a width of 1080 px gives 108 px on each side.
                if (firstTime) {
                    val builder = LatLngBounds.Builder()
                    builder.include(storeLatLng)
                    builder.include(userLatLng)
                    builder.include(mandoobMarker!!.position)
                    val bounds = builder.build()

                    val width = resources.displayMetrics.widthPixels
                    val height = resources.displayMetrics.heightPixels
                    val padding = (width * 0.1).toInt() // offset from edges of the map 10% of screen
                    val cu = CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding)
                    // mMap is non-null here, because a vehicle marker only exists once addMarker
                    // has succeeded on a ready map.
                    mMap!!.animateCamera(cu)
                    firstTime = false
                }
            }

        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_track)

        setup()

    }

    fun setup() {

        // The cast fails if the "orderData" extra is missing or is not an OrderData, so every
        // launch intent must carry it.
        orderData = intent.getSerializableExtra("orderData") as OrderData
        firstTime = intent.getBooleanExtra("firstTime", false)


        // The driver photo is the provider image, centre-cropped and then rounded with a 100 px
        // corner radius.
        Glide.with(applicationContext).setDefaultRequestOptions(requestOptions)
            .load(orderData.provider.image)

            .transform(
                CenterCrop(),
                RoundedCorners(100)
            )
            .into(findViewById<ImageView>(R.id.driverImg))


        val titleTxt = findViewById<TextView>(R.id.toolbarTitle)
        titleTxt.text = orderData.store_name

        // Both the call button and the menu layout only close this screen.
        findViewById<Button>(R.id.callMandoobBtn).setOnClickListener {
            finish()
        }

        findViewById<ConstraintLayout>(R.id.menuBtnlayout).setOnClickListener {
            finish()
        }



        // The store marker position comes from client_lat and client_lng, and the user marker
        // position from delivering_lat and delivering_lng.
        storeLatLng = LatLng(orderData.client_lat, orderData.client_lng)
        userLatLng  = LatLng(orderData.delivering_lat, orderData.delivering_lng)
        val mapFragment = supportFragmentManager
            .findFragmentById(R.id.mapLocation) as SupportMapFragment
        // onMapReady runs later, so the fields above must already be set before this request.
        mapFragment.getMapAsync(this)

        // Each call builds a fresh NotificationCenter, and onDestroy removes the same receiver
        // object registered here.
        NotificationCenter().addObserver(
            this,
            NotificationType.location,
            mandoobCurrentLocation
        )

    }

    override fun onDestroy() {
        super.onDestroy()
        NotificationCenter().removeObserver(this, mandoobCurrentLocation)
    }

    override fun onMapReady(googleMap: GoogleMap?) {
        mMap = googleMap


        // Marker icons load asynchronously through Glide, so these markers can appear after the
        // camera moves below, and in either order.
        getMarkerIcon(applicationContext, R.drawable.ic_store_marker_img, orderData.store_name) { bitmapDiscriptor->
            val marker = MarkerOptions()
                .position(storeLatLng)
                .icon(bitmapDiscriptor)
                .draggable(false)
            googleMap!!.addMarker(marker)
        }

        getMarkerIcon(applicationContext, R.drawable.ic_user_marker_img, getString(R.string.you)) { bitmapDiscriptor->
            val marker = MarkerOptions()
                .position(userLatLng)
                .icon(bitmapDiscriptor)
                .draggable(false)
            googleMap!!.addMarker(marker)
        }



        // The instant move centres on the store first; the animation then frames the store and
        // delivery points with 15% padding, for example 162 px on a screen 1080 px wide.
        googleMap!!.moveCamera(CameraUpdateFactory.newLatLng(storeLatLng))
        val builder = LatLngBounds.Builder()
        builder.include(storeLatLng)
        builder.include(userLatLng)
        val bounds = builder.build()

        val width = resources.displayMetrics.widthPixels
        val height = resources.displayMetrics.heightPixels
        val padding = (width * 0.15).toInt() // offset from edges of the map 15% of screen
        val cu = CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding)
        googleMap.animateCamera(cu)

    }


    /**
     * Renders view_marker with the loaded drawable and the label into a bitmap, then passes it to
     * listener once Glide delivers the image; if the load fails, onResourceReady is never called
     * and listener never runs.
     */
    private fun getMarkerIcon(context: Context, img: Int, txt: String, listener: (bitmapDiscriptor: BitmapDescriptor) -> Unit) {

        // A fresh view is inflated on each call, so the two marker icons never share a view.
        val customMarkerView = View.inflate(context, R.layout.view_marker, null)

        Glide.with(context)
            .asBitmap()
            .load(img)
            .into(object : SimpleTarget<Bitmap>() {

                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    customMarkerView.findViewById<ImageView>(R.id.markerImg).setImageBitmap(resource)
                    (customMarkerView.findViewById(R.id.markerTxt) as TextView).text = txt
                    val markerIcon = BitmapDescriptorFactory.fromBitmap(getBitmapFromView(customMarkerView))
                    listener(markerIcon)
                }

            })


    }

    /**
     * Measuring with UNSPECIFIED lets the view take its content size; the view is then laid out at
     * that size so its children have positions before it draws into a bitmap of the same size.
     */
    private fun getBitmapFromView(view: View): Bitmap {
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)

        val bitmap = Bitmap.createBitmap(view.measuredWidth, view.measuredHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
        view.draw(canvas)
        return bitmap
    }


    /**
     * An inSampleSize of 8 decodes the image at about one eighth of each dimension before it is
     * scaled, without filtering, to width by height; for example, an 864 px square source decodes
     * to about 108 px.
     */
    fun resizeMapIcons(iconName: String, width: Int, height: Int): Bitmap {
        val BMO = BitmapFactory.Options()
        BMO.inSampleSize = 8
        val imageBitmap = BitmapFactory.decodeResource(
            resources,
            resources.getIdentifier(iconName, "drawable", packageName),
            BMO
        )
        return Bitmap.createScaledBitmap(imageBitmap, width, height, false)
    }


    /**
     * Location.distanceTo returns metres, and dividing by 1000 gives kilometres shown to two
     * decimals in the default locale; for example, 2346 m shows as 2.35.
     */
    fun getDistance(textView: TextView, latLng1: LatLng, latLng2: LatLng) {
        val locationA = Location("point A")

        locationA.latitude = latLng1.latitude
        locationA.longitude = latLng1.longitude

        val locationB = Location("point B")

        locationB.latitude = latLng2.latitude
        locationB.longitude = latLng2.longitude

        val distance = locationA.distanceTo(locationB)
        val distanceKm = distance / 1000


        textView.text =   "${getString(R.string.far_from_you)} : ${String.format("%.2f", distanceKm)} ${getString(R.string.km)}"
    }
}
