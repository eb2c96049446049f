/*
 * Searches for nearby places by a typed keyword and lists them by distance from the device. setup
 * wires the keyboard's Done action to a search and builds a GoogleApiClient; onStart connects it,
 * and onConnected or later location fixes fill currentLatLng, which every search and every
 * distance depends on. A search fetches one page through placesClient and then follows next-page
 * tokens, with index counting handled pages, while allStoresList gathers results across pages.
 * After each page the gathered list is sorted nearest first, stripped of duplicate geometries and
 * shown in a fresh StoresAdapter. The request in flight is held in disposable and disposed in
 * onPause.
 */
package com.norlafen.appTam_driver.activites.search

import android.Manifest
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.model.LatLng
import com.norlafen.appTam_driver.R
import com.norlafen.appTam_driver.adapters.StoresAdapter
import com.norlafen.appTam_driver.classes.BaseActivity
import com.norlafen.appTam_driver.models.PlaceResult
import com.norlafen.appTam_driver.utils.APIClient
import com.norlafen.appTam_driver.utils.Constants
import com.norlafen.appTam_driver.utils.LocaleHelper
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class SearchActivity : BaseActivity(), GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
    LocationListener {
    private var mGoogleApiClient: GoogleApiClient? = null
    private var mLocation: Location? = null
    private var locationManager: LocationManager? = null
    private var listener: LocationListener? = null
    private var mLocationRequest: LocationRequest? = null
    /**
     * Update interval of 600000 ms (10 minutes); FASTEST_INTERVAL below is 300000 ms (5 minutes),
     * the quickest rate at which fixes are accepted.
     */
    private val UPDATE_INTERVAL = (1000 * 60 * 10).toLong()
    private val FASTEST_INTERVAL = (1000 * 60 * 5).toLong()
    /**
     * Null until a location is known; the search action checks it, and both result handlers
     * dereference it with !!.
     */
    var currentLatLng: LatLng? = null
    /**
     * Built on first use, which is the first search.
     */
    private val placesClient by lazy {
        APIClient.createPlaces()
    }
    /**
     * Holds only the most recently started request, since each follow-up page request overwrites
     * it.
     */
    var disposable: Disposable? = null
    var storesList: MutableList<PlaceResult> = mutableListOf<PlaceResult>()
    /**
     * Results of every page of the current search; it is reset on each new search and replaced by
     * a sorted copy after every page.
     */
    var allStoresList = mutableListOf<PlaceResult>()
    /**
     * Count of pages handled for the current search; it limits how many next-page tokens are
     * followed.
     */
    var index = 0
    private var mLocationManager: LocationManager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)

        setup()
    }


    fun setup() {
        findViewById<Button>(R.id.menu_btn).setOnClickListener { finish() }
        requestLocation()
        // Only the Done action starts a search and is consumed; any other action returns false so
        // the default handling applies.
        findViewById<EditText>(R.id.searchtxt).setOnEditorActionListener(TextView.OnEditorActionListener { textView, actionId, keyEvent ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                hideKeyboard()
                (findViewById<EditText>(R.id.searchtxt)).clearFocus()
                // Resetting index gives each new search its full page budget; the list starts empty.
                index = 0;
                allStoresList = mutableListOf()
                // The location is sent as "lat,lng". Until onConnected or onLocationChanged has
                // set currentLatLng, no search runs and the user is asked for the location.
                if (currentLatLng == null) {
                    Toast.makeText(applicationContext, R.string.locationSettings, Toast.LENGTH_LONG).show()
                    return@OnEditorActionListener true
                }
                getPlacesSearch(currentLatLng!!.latitude.toString() + "," + currentLatLng!!.longitude, (findViewById<EditText>(R.id.searchtxt)).text.toString())
                return@OnEditorActionListener true
            }
            false
        })

        // The list layout is set here, but an adapter is attached only when search results arrive.
        val orientation = LinearLayoutManager.VERTICAL
        val storesRecyclerView = findViewById<RecyclerView>(R.id.stores_RecyclerView)
        val recyclerLayout = LinearLayoutManager(applicationContext, orientation, false)
        storesRecyclerView.setLayoutManager(recyclerLayout)
    }

    fun requestLocation() {
        // The client is only built here; onStart connects it, and onStart runs after onCreate.
        mGoogleApiClient = GoogleApiClient.Builder(applicationContext)
            .addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this)
            .addApi(LocationServices.API).build()
        mLocationManager = getSystemService(LOCATION_SERVICE) as LocationManager
    }

    fun getPlacesSearch(location: String, keyWord: String) {
        val languageCode = LocaleHelper.getLanguage(applicationContext)
        // Any language code containing "ar" selects Arabic results and everything else English:
        // "ar" gives "ar", "fr" gives "en". A null code throws here.
        val language = if (languageCode!!.contains("ar")) "ar" else "en"
        disposable = placesClient.searchPlaces(location, language, 49000, false, Constants.GOOGLEMAPSAPIKEY, keyWord)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { result ->
                    result.results.forEach {
                        // Distance is stored in kilometres so that the sort below can order by it.
                        it.distance = getDistance(currentLatLng!!, LatLng(it.geometry.location.lat, it.geometry.location.lng)).toDouble()
                        allStoresList.add(it)
                    }
                    // index is still the count before this page, so page 1 at index 0 asks for
                    // page 2, page 2 at 1 asks for page 3, page 3 at 2 asks for page 4, and page 4
                    // at 3 stops: at most four requests per search. The next result reaches the
                    // main thread only after this handler has finished and incremented index.
                    if (result.next_page_token != null && index < 3) {
                        getPlacesSearch(result.next_page_token)
                    }
                    // Sorting descending and then reversing gives nearest first: distances 3, 1, 2
                    // become 3, 2, 1 and then 1, 2, 3.
                    allStoresList = allStoresList.sortedByDescending { t -> t.distance }.reversed().toMutableList()

                    val withoutDups: MutableList<PlaceResult> = ArrayList()
                    val seen = HashSet<Any>()
                    // Because the list is sorted first, the nearest store is kept when two results
                    // share a geometry; equality comes from the geometry type's equals and
                    // hashCode.
                    for (store in allStoresList) {
                        if (seen.add(store.geometry)) {
                            withoutDups.add(store)
                        }
                    }
                    // A new adapter is set after every page, so the screen shows the growing,
                    // re-sorted list as pages arrive.
                    val adapter = StoresAdapter(withoutDups, applicationContext, currentLatLng!!, this)
                    val storesRecyclerView = findViewById<RecyclerView>(R.id.stores_RecyclerView)
                    storesRecyclerView.setAdapter(adapter)
                    index++
                }, { error ->
                    Toast.makeText(applicationContext, error.localizedMessage, Toast.LENGTH_LONG).show()
                })

    }

    /**
     * Follow-up page request: only the token and key are sent, and the result goes through the
     * same steps as the first page, sharing allStoresList and index.
     */
    fun getPlacesSearch(token: String) {
        disposable = placesClient.searchPlaces(token, Constants.GOOGLEMAPSAPIKEY)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { result ->
                    result.results.forEach {
                        it.distance = getDistance(currentLatLng!!, LatLng(it.geometry.location.lat, it.geometry.location.lng)).toDouble()
                        allStoresList.add(it)
                    }
                    if (result.next_page_token != null && index < 3) {
                        getPlacesSearch(result.next_page_token)
                    }
                    allStoresList = allStoresList.sortedByDescending { t -> t.distance }.reversed().toMutableList()

                    val withoutDups: MutableList<PlaceResult> = ArrayList()
                    val seen = HashSet<Any>()
                    for (store in allStoresList) {
                        if (seen.add(store.geometry)) {
                            withoutDups.add(store)
                        }
                    }
                    val adapter = StoresAdapter(withoutDups, applicationContext, currentLatLng!!, this)
                    val storesRecyclerView = findViewById<RecyclerView>(R.id.stores_RecyclerView)
                    storesRecyclerView.setAdapter(adapter)
                    index++
                }, { error ->
                    Toast.makeText(applicationContext, error.localizedMessage, Toast.LENGTH_LONG).show()
                })

    }


    /**
     * Straight-line distance between two points from Location.distanceTo, converted from metres to
     * kilometres: 2500 m returns 2.5.
     */
    fun getDistance(latLng1: LatLng, latLng2: LatLng): Float {
        val locationA = Location("point A")
        val locationB = Location("point B")

        locationA.setLatitude(latLng1.latitude)
        locationA.setLongitude(latLng1.longitude)

        locationB.setLatitude(latLng2.latitude)
        locationB.setLongitude(latLng2.longitude)

        return locationA.distanceTo(locationB) / 1000
    }


    override fun onConnected(bundle: Bundle?) {
        // Without fine or coarse location permission nothing happens, so currentLatLng stays null
        // and searches only show the location toast.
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
        if (mGoogleApiClient!!.isConnected) {
            startLocationUpdates()
        } else {
            mGoogleApiClient!!.connect()
        }
        // The last known location gives an immediate value; when it is null, currentLatLng waits
        // for onLocationChanged from the updates started above.
        mLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient)
        if (mLocation == null) {
            if (mGoogleApiClient!!.isConnected) {
                startLocationUpdates()
            } else {
                mGoogleApiClient!!.connect()
            }
        }
        if (mLocation != null) {
            val latitude = mLocation!!.latitude
            val longitude = mLocation!!.longitude
            currentLatLng = LatLng(latitude, longitude)
        }
    }

    /**
     * Reconnecting leads to onConnected again, which reads the location anew.
     */
    override fun onConnectionSuspended(cause: Int) {
        mGoogleApiClient!!.connect()
    }

    /**
     * Only logs the error code; currentLatLng is not set here.
     */
    override fun onConnectionFailed(connectionResult: ConnectionResult) {
        println("Connection failed. Error: " + connectionResult.errorCode)
    }

    override fun onLocationChanged(location: Location?) {
        java.lang.Double.toString(location!!.latitude)
        java.lang.Double.toString(location.longitude)
        // Each fix replaces currentLatLng; results already on screen keep distances measured from
        // the earlier position.
        currentLatLng = LatLng(location.latitude, location.longitude)
    }

    override fun onStart() {
        super.onStart()
        mGoogleApiClient?.connect()
    }

    override fun onStop() {
        super.onStop()
        // Disconnecting in onStop pairs with the connect in onStart.
        if (mGoogleApiClient!!.isConnected) {
            mGoogleApiClient!!.disconnect()
        }
    }

    protected fun startLocationUpdates() {
        // High-accuracy priority with the intervals defined at the top of the class.
        mLocationRequest = LocationRequest.create()
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
            .setInterval(UPDATE_INTERVAL)
            .setFastestInterval(FASTEST_INTERVAL)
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
            // When connected, this activity is registered as the listener so fixes reach
            // onLocationChanged; otherwise connecting leads to onConnected, which calls back here.
            if (mGoogleApiClient!!.isConnected()) {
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

    override fun onPause() {
        super.onPause()
        // Disposes only the request currently held, so its results no longer update the list.
        disposable?.dispose()
    }
}
