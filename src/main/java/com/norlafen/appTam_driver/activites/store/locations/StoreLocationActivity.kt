/*
 * Shows a store's branches as custom markers on a Google map and returns the index of the tapped
 * branch to the caller. onCreate calls setup, which reads a StoreFullData from the "storeBranches"
 * extra, keeps its branches and asks the fragment for the map. onMapReady adds a marker for each
 * branch with non-empty coordinates, fits the camera around them and installs a click handler.
 * Icons are built asynchronously by getMarkerIcon and getBitmapFromView. A tap is matched back to
 * a branch by coordinates, and getMarker finishes with RESULT_OK and a "selectedBrandIndex" extra.
 */
package com.norlafen.appTam_driver.activites.store.locations

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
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
import com.norlafen.appTam_driver.R
import com.norlafen.appTam_driver.classes.BaseActivity
import com.norlafen.appTam_driver.models.Branche
import com.norlafen.appTam_driver.models.StoreFullData
import com.norlafen.appTam_driver.utils.LocaleHelper

class StoreLocationActivity : BaseActivity(), OnMapReadyCallback {

    /**
     * Assigned in setup; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var storeFullData: StoreFullData

    private var mMap: GoogleMap? = null

    /**
     * onMapReady and getMarker both iterate this list, so a branch's position here is the index
     * sent back.
     */
    var branches: List<Branche> = ArrayList()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_store_location)

        setup()
    }

    fun setup() {

        findViewById<Button>(R.id.menu_btn).setOnClickListener {  this@StoreLocationActivity.finish() }
        findViewById<TextView>(R.id.toolbarTitle).text = getString(R.string.locations)

        // A missing extra or one of another type makes this cast throw, which ends onCreate.
        storeFullData = (intent.getSerializableExtra("storeBranches") as StoreFullData)
        branches = storeFullData.branches

        val mapFragment = supportFragmentManager.findFragmentById(R.id.map3) as SupportMapFragment
        mapFragment.getMapAsync(this)
    }

    override fun onMapReady(googleMap: GoogleMap?) {
        mMap = googleMap

        for (branche in branches) {
            if (branche != null) {
                if (branche.lat != null && branche.lat != "" && branche.lng != null && branche.lng != "") {
                    val context = this.applicationContext
                    val selectedLang = LocaleHelper.getLanguage(context!!)

                    // A stored language containing "ar", such as "ar", picks name_ar; any other
                    // value, such as "en", picks name_en.
                    val name = if (selectedLang!!.contains("ar")) {
                        branche.name_ar
                    } else {
                        branche.name_en
                    }

                    // The marker is added inside the callback, so each marker appears only once
                    // Glide delivers its bitmap, possibly after the camera move below.
                    getMarkerIcon(context, R.drawable.ic_store_marker_img, name) {
                        val markerOptions = MarkerOptions()
                            .position(LatLng(branche.lat.toDouble(), branche.lng.toDouble()))
                            .icon(it)
                            .draggable(false)

                        googleMap!!.addMarker(markerOptions)

                    }

                }
            }
        }

        // The bounds use the same coordinate filter as the markers. If no branch qualified, build
        // throws IllegalStateException; the empty catch absorbs it, and the camera stays where it
        // was.
        try {
            val builder = LatLngBounds.Builder()
            for (branche in branches) {
                if (branche != null) {
                    if (branche.lat != null && branche.lat != "" && branche.lng != null && branche.lng != "") {
                        builder.include(
                            LatLng(
                                branche.lat.toDouble(),
                                branche.lng.toDouble()
                            )
                        )
                    }
                }
            }


            val bounds = builder.build()
            val width = resources.displayMetrics.widthPixels
            val height = resources.displayMetrics.heightPixels
            // The bounds are fitted into a screen-sized frame, keeping 250 px between the
            // outermost markers and each edge.
            val padding = 250
            val cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding)
            if (googleMap != null) {
                googleMap.animateCamera(cameraUpdate)
            }
        } catch (e: Exception) {
        }

        // Returning true consumes the tap, so the map skips its default centring and info window.
        mMap!!.setOnMarkerClickListener(object : GoogleMap.OnMarkerClickListener {
            override fun onMarkerClick(marker: Marker): Boolean {

                marker.hideInfoWindow()

                getMarker(marker.position)

                return true
            }


        })
    }

    /**
     * Parses each branch's lat and lng and compares them with exact double equality against the
     * marker position, which was built from the same strings. If several branches share a
     * position, setResult runs for each, and the last index set is the one returned.
     */
    fun getMarker(position: LatLng) {

        for ((index, branche)in branches.withIndex()) {
        if (branche != null) {

            if (position.latitude == branche.lat.toDouble() && position.longitude == branche.lng.toDouble()) {

                val resultIntent = Intent()
                resultIntent.putExtra("selectedBrandIndex", index)
                setResult(Activity.RESULT_OK, resultIntent)
                finish()
            }
        }
    }
    }

    /**
     * Inflates view_marker and loads img as a bitmap through Glide. It puts the bitmap into
     * markerImg and txt into markerTxt, then passes the rendered view to listener as a
     * BitmapDescriptor; listener is called only if loading succeeds.
     */
    private fun getMarkerIcon(
        context: Context,
        img: Int,
        txt: String?,
        listener: (BitmapDescriptor) -> Unit
    ) {

        val markerView = View.inflate(context, R.layout.view_marker, null)
        Glide.with(context).asBitmap().load(img).into(object : SimpleTarget<Bitmap?>() {
            override fun onResourceReady(
                resource: Bitmap,
                transition: Transition<in Bitmap?>?
            ) {
                markerView.findViewById<ImageView>(R.id.markerImg).setImageBitmap(resource)

                markerView.findViewById<TextView>(R.id.markerTxt).text = txt
                val markerIcon = BitmapDescriptorFactory.fromBitmap(getBitmapFromView(markerView))
                listener(markerIcon)
            }
        })
    }

    /**
     * Measures with UNSPECIFIED specs so the view takes its natural size, lays it out at the
     * origin at that size, and draws it onto an ARGB_8888 bitmap with the same dimensions.
     */
    private fun getBitmapFromView(view: View): Bitmap {
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        val bitmap = Bitmap.createBitmap(
            view.measuredWidth,
            view.measuredHeight, Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
        view.draw(canvas)
        return bitmap
    }
}
