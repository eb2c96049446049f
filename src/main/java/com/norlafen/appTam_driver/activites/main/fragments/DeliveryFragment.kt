/*
 * Lists the orders a delivery driver should see and switches the server's order notifications on
 * or off. Location comes from a GoogleApiClient fused-location connection: onConnected and
 * onLocationChanged write currentLatLng and Constants.publicLat/publicLng, which the pending-order
 * search reads. Each onResume calls setup, which wires the buttons and broadcast observers and
 * resends the stored notification flag through enableNotifications. A successful enable leads to
 * getAcceptedOrders, which can fall through to getPendingOrders. The three fetches share
 * ordersList and disposable, and each error handler calls its own method again.
 */
package com.norlafen.appTam_driver.activites.main.fragments

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.github.arturogutierrez.Badges
import com.github.arturogutierrez.BadgesNotSupportedException
import com.github.ybq.android.spinkit.SpinKitView
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.model.LatLng
import com.norlafen.appTam_driver.R
import com.norlafen.appTam_driver.adapters.OrdersDeliveryAdapter
import com.norlafen.appTam_driver.classes.NotificationCenter
import com.norlafen.appTam_driver.classes.NotificationType
import com.norlafen.appTam_driver.models.AddBalanceModel
import com.norlafen.appTam_driver.models.OrderData
import com.norlafen.appTam_driver.models.OrdersModel
import com.norlafen.appTam_driver.utils.APIClient
import com.norlafen.appTam_driver.utils.Constants
import com.norlafen.appTam_driver.utils.MyPreferenceManager
import com.norlafen.appTam_driver.utils.asDate
import com.norlafen.appTam_driver.utils.asShortDate

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * Receives both the GoogleApiClient connection callbacks and the fused location updates itself.
 * onConnected, startLocationUpdates and onLocationChanged form the location loop.
 */
class DeliveryFragment : Fragment() , GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * Built in onCreateView, connected in onStart and disconnected in onStop.
     */
    private var mGoogleApiClient: GoogleApiClient? = null
    private var mLocation: Location? = null
    /**
     * Null until the first fix. getPendingOrders and the adapter constructors dereference it with
     * !!, so orders can only be listed after onConnected or onLocationChanged has set it.
     */
    var currentLatLng: LatLng? = null
    private var locationManager: LocationManager? = null
    /**
     * Holds only the newest request: each fetch overwrites it, and onPause disposes whatever it
     * holds at that moment.
     */
    var disposable: Disposable? = null
    lateinit var sp: MyPreferenceManager
    /**
     * Both fetches replace this with a fresh list before requesting, then fill it and hand it to
     * the adapter.
     */
    var ordersList: MutableList<OrderData> = ArrayList()
    /**
     * Created on first use from the activity's application context, so the first access needs the
     * fragment attached.
     */
    val client: APIClient by lazy { APIClient.create(requireActivity().applicationContext) }
    /**
     * Request code matched in onRequestPermissionsResult.
     */
    val PERMISSION_ID = 42
    lateinit var mFusedLocationClient: FusedLocationProviderClient
    private var mLocationManager: LocationManager? = null
    /**
     * 1000 * 60 * 10 = 600000 ms between requested updates.
     */
    private val UPDATE_INTERVAL = (1000 * 60 * 10).toLong() /* 10 minutes */
    /**
     * 1000 * 60 * 5 = 300000 ms, the shortest gap at which updates are delivered.
     */
    private val FASTEST_INTERVAL: Long = (1000 * 60 * 5) /* 5 mins */
    private var mLocationRequest: LocationRequest? = null
    private var listener: LocationListener? = null
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        try{
            // The client delivers its callbacks to this fragment; it only connects later, in
            // onStart.
            mGoogleApiClient = GoogleApiClient.Builder(requireActivity().applicationContext)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API).build()

            mLocationManager = requireActivity().getSystemService(Context.LOCATION_SERVICE) as LocationManager

            // Shows the enable-location dialog when neither GPS nor network location is on.
            checkLocation()





            return inflater.inflate(R.layout.fragment_delivery, container, false)
        }catch (ex:Exception){

        }
        // Reached only when the client setup above threw. The view is still inflated, and
        // mGoogleApiClient may then be left null.
        return inflater.inflate(R.layout.fragment_delivery, container, false)

    }

    override fun onResume() {
        super.onResume()

        try{


            // setup and every click handler read sp, so it is assigned before setup. Any exception
            // from either is swallowed, leaving the screen unset.
            sp = MyPreferenceManager.getInstance(requireActivity().applicationContext)!!


            setup()
        }catch (ex:Exception){

        }
    }

    private fun setup(){
        requireView().findViewById<TextView>(R.id.toolbarTitle).text = getString(R.string.delivery)
        // Both action layouts stay hidden until the notification flag decides which one to show.
        requireView().findViewById<ConstraintLayout>(R.id.menuBtnlayout).visibility = View.GONE
        requireView().findViewById<ConstraintLayout>(R.id.notificationsBtnLayout).visibility = View.GONE

        locationManager = requireActivity().getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // The permission is only asked for while a location provider is on; checkLocation then
        // prompts when both are off.
        checkPermission()
        checkLocation()



        requireView().findViewById<RecyclerView>(R.id.ordersRecyclerView).layoutManager = LinearLayoutManager(requireActivity().applicationContext, RecyclerView.VERTICAL, false)



        // All three broadcast types reload the accepted orders through the same receiver. setup
        // runs on every onResume, so these registrations are made again each time.
        NotificationCenter().addObserver(requireActivity(), NotificationType.newOrder, newOrdersForDeliveryReceiver)
        NotificationCenter().addObserver(requireActivity(), NotificationType.userAcceptOffer, newOrdersForDeliveryReceiver)
        NotificationCenter().addObserver(requireActivity(), NotificationType.reloadOrdersData, newOrdersForDeliveryReceiver)




        requireView().findViewById<SwipeRefreshLayout>(R.id.ordersSwipeToRefresh).setProgressBackgroundColorSchemeColor(ContextCompat.getColor(requireActivity().applicationContext, R.color.colorPrimary))
        // Set color of the refresh indicator
        requireView().findViewById<SwipeRefreshLayout>(R.id.ordersSwipeToRefresh).setColorSchemeColors(Color.WHITE)


        // Pull to refresh follows the stored flags. Logged in with notifications on reloads the
        // accepted orders and shows the stop button. Logged in with them off shows the enable
        // prompt. Logged out hides the spinner and both layouts.
        requireView().findViewById<SwipeRefreshLayout>(R.id.ordersSwipeToRefresh).setOnRefreshListener {
            if(sp.getBoolean(Constants.isLogged)){
                if(sp.getBoolean(Constants.notificationEnabled)){
                    requireView().findViewById<Button>(R.id.notification_btn).text = getString(R.string.Stop_Notification)
                    getAcceptedOrders()
                    requireView().findViewById<ConstraintLayout>(R.id.enableNotificationLayout).visibility = View.GONE
                    requireView().findViewById<ConstraintLayout>(R.id.notificationsBtnLayout).visibility = View.VISIBLE
                }else{
                    requireView().findViewById<Button>(R.id.notification_btn).text = getString(R.string.Enable_Notification)
                    requireView().findViewById<ConstraintLayout>(R.id.notificationsBtnLayout).visibility = View.GONE
                    requireView().findViewById<ConstraintLayout>(R.id.enableNotificationLayout).visibility = View.VISIBLE
                }
            }else{
                requireView().findViewById<SpinKitView>(R.id.spin_kit).visibility = View.GONE
                requireView().findViewById<ConstraintLayout>(R.id.notificationsBtnLayout).visibility = View.GONE
                requireView().findViewById<ConstraintLayout>(R.id.enableNotificationLayout).visibility = View.GONE
            }
        }

        // Toggles the server flag: a stored true sends 0 to turn notifications off, and a stored
        // false sends 1.
        requireView().findViewById<Button>(R.id.notification_btn).setOnClickListener {
            if(sp.getBoolean(Constants.isLogged)){
                if(sp.getBoolean(Constants.notificationEnabled)){
                    enableNotifications(0)
                }else{
                    enableNotifications(1)
                }
            }else{
                requireView().findViewById<SpinKitView>(R.id.spin_kit).visibility = View.GONE
                requireView().findViewById<ConstraintLayout>(R.id.notificationsBtnLayout).visibility = View.GONE
                requireView().findViewById<ConstraintLayout>(R.id.enableNotificationLayout).visibility = View.GONE
            }
        }

        // The enable prompt's button always sends 1.
        requireView().findViewById<Button>(R.id.button3).setOnClickListener {
            enableNotifications(1)
        }



        // The stored flag is sent to the server again on each setup. Only a successful 1 goes on
        // to load orders, while 0 shows the enable prompt.
        if(sp.getBoolean(Constants.isLogged)){
            if(sp.getBoolean(Constants.notificationEnabled)){
                enableNotifications(1)
            }else{
                enableNotifications(0)
            }
        }else{
            requireView().findViewById<SpinKitView>(R.id.spin_kit).visibility = View.GONE
            requireView().findViewById<ConstraintLayout>(R.id.notificationsBtnLayout).visibility = View.GONE
            requireView().findViewById<ConstraintLayout>(R.id.enableNotificationLayout).visibility = View.GONE
        }
        try{
            // Clears the launcher badge; launchers without badge support throw
            // BadgesNotSupportedException, which is ignored.
            Badges.removeBadge(context);
        }catch (ex: BadgesNotSupportedException){

        }
    }

    /**
     * True when either the GPS or the network provider is enabled.
     */
    private fun isLocation_Enabled(mContext: Context): Boolean {
        val locationManager = mContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(
            LocationManager.NETWORK_PROVIDER)
    }

    /**
     * The same test as isLocation_Enabled, but it goes through the activity and keeps the manager
     * in locationManager.
     */
    private fun isLocationEnabled(): Boolean {

        locationManager = requireActivity().getSystemService(Context.LOCATION_SERVICE) as LocationManager

        return locationManager!!.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager!!.isProviderEnabled(
            LocationManager.NETWORK_PROVIDER)
    }
    fun checkPermission(){
        if (isLocation_Enabled(requireActivity().applicationContext)) {
            if (ContextCompat.checkSelfPermission(requireActivity().applicationContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(
                    requireActivity(),
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                    PERMISSION_ID
                )
            }
        }
    }
    /**
     * The dialog does not block, so the re-read below returns false right after the dialog was
     * shown.
     */
    private fun checkLocation(): Boolean {
        if (!isLocationEnabled())
            showAlert()
        return isLocationEnabled()
    }
    private fun showAlert() {
        // requireActivity throws when the fragment is detached; the catch then drops the dialog.
        try {
            val dialog = AlertDialog.Builder(requireActivity())
            dialog.setTitle(getString(R.string.enableLocation))
                .setMessage(getString(R.string.locationSettings))
                .setPositiveButton(getString(R.string.locationSetting),
                    DialogInterface.OnClickListener { dialog, which ->
                        try{
                            // If starting settings from the fragment throws, the start is retried
                            // with FLAG_ACTIVITY_NEW_TASK.
                            val myIntent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                            startActivity(myIntent)
                        }catch (ex:Exception){
                            val myIntent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                            myIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            startActivity(myIntent)
                        }

                    })
                .setNegativeButton(getString(R.string.Cancel),
                    DialogInterface.OnClickListener { dialog, which -> })
            dialog.show()
        }catch (ex :Exception){

        }
    }

    /**
     * Lists pending orders near the driver and needs currentLatLng set, since it is dereferenced
     * before the request is sent. An order passes only if all of these hold: its user is present
     * and is not this user, it was created within the last day, it lies within
     * Constants.ordersDistance km of Constants.publicLat/publicLng, and its status_slug is
     * "pending".
     */
    private fun getPendingOrders(){
        if(activity != null){

            if(requireView().findViewById<SpinKitView>(R.id.spin_kit) != null){
                requireView().findViewById<SpinKitView>(R.id.spin_kit).visibility = View.VISIBLE
            }
            if(requireView().findViewById<RecyclerView>(R.id.ordersRecyclerView) != null){
                requireView().findViewById<RecyclerView>(R.id.ordersRecyclerView).visibility = View.GONE
            }
            ordersList = ArrayList()
            disposable = client.getPendingOrders("${sp.getString(Constants.userToken)}",currentLatLng!!.latitude,currentLatLng!!.longitude).subscribeOn(Schedulers.io()).observeOn(
                AndroidSchedulers.mainThread()).subscribe( { result: OrdersModel ->
                result.data.forEach {orderDataRecive ->
                    if(orderDataRecive.user != null && orderDataRecive.user.id != sp.getInt(Constants.userID)){
                        Date().after(asDate(orderDataRecive.created_at))
                        asDate(orderDataRecive.created_at).before(Date())
                        // The cutoff is now minus one day as an absolute time, so an order 23
                        // hours old passes and one 25 hours old does not.
                        val now = Calendar.getInstance()
                        now.timeZone = TimeZone.getTimeZone("UTC")
                        now.add(Calendar.DATE, -1)
                        // only orders created within the last day
                        if(asDate(orderDataRecive.created_at).time >= now.timeInMillis){

                            // Distance is measured from Constants.publicLat/publicLng, which the
                            // location callbacks set together with currentLatLng.
                            var myLocation = Location("point A")
                            var clientLocation =  Location("point B")

                            myLocation.latitude = Constants.publicLat
                            myLocation.longitude = Constants.publicLng
                            clientLocation.latitude = orderDataRecive.client_lat
                            clientLocation.longitude = orderDataRecive.client_lng
                            //distance in km between the current location and the client
                            val calculateDistance = ((myLocation.distanceTo(clientLocation)) / 1000)
                            // For example, 2500 m between the points gives 2.5, kept only if
                            // ordersDistance is at least 2.5 and the status is exactly "pending".
                            if (calculateDistance <= Constants.ordersDistance && orderDataRecive.status_slug == "pending") {
                                ordersList.add(orderDataRecive)

                            }

                        }
                    }


                }
                if(requireView().findViewById<RecyclerView>(R.id.ordersRecyclerView) != null){

                    // Removes repeats in two passes. The first keeps the first order for each (id,
                    // order_note) pair, and the second keeps the first for each (id, created_at)
                    // pair. Two entries with the same id and timestamp but different notes both
                    // survive the first pass, and the second pass drops one.
                    ordersList = ordersList.distinctBy { Pair(it.id, it.order_note) }.toMutableList()
                    ordersList = ordersList.distinctBy { Pair(it.id, it.created_at) }.toMutableList()

                    requireView().findViewById<RecyclerView>(R.id.ordersRecyclerView).layoutManager = LinearLayoutManager(requireActivity().applicationContext, RecyclerView.VERTICAL, false)

                    var list = ordersList.sortedByDescending { orderData ->
                        asShortDate(orderData.created_at!!)
                    }.toMutableList()


                    // The adapter gets ordersList in the order the server sent it, plus
                    // currentLatLng, which must be non-null here.
                    val adapter = OrdersDeliveryAdapter(
                        ordersList,
                        requireActivity().applicationContext,
                        currentLatLng!!
                    )
                    requireView().findViewById<RecyclerView>(R.id.ordersRecyclerView).adapter = adapter


                    requireView().findViewById<RecyclerView>(R.id.ordersRecyclerView).visibility = View.VISIBLE

                }

                // The refresh indicator is cleared only if a pull started this load.
                if(requireView().findViewById<SwipeRefreshLayout>(R.id.ordersSwipeToRefresh) != null){
                    if(requireView().findViewById<SwipeRefreshLayout>(R.id.ordersSwipeToRefresh).isRefreshing){
                        requireView().findViewById<SwipeRefreshLayout>(R.id.ordersSwipeToRefresh).isRefreshing = false
                    }
                }
                if(requireView().findViewById<SpinKitView>(R.id.spin_kit) != null){
                    requireView().findViewById<SpinKitView>(R.id.spin_kit).visibility = View.GONE
                }

            }, { error ->

                if(requireView().findViewById<SwipeRefreshLayout>(R.id.ordersSwipeToRefresh) != null){
                    if(requireView().findViewById<SwipeRefreshLayout>(R.id.ordersSwipeToRefresh).isRefreshing){
                        requireView().findViewById<SwipeRefreshLayout>(R.id.ordersSwipeToRefresh).isRefreshing = false
                    }
                }
                if(requireView().findViewById<SpinKitView>(R.id.spin_kit) != null){
                    requireView().findViewById<SpinKitView>(R.id.spin_kit).visibility = View.GONE
                }
                if(requireView().findViewById<RecyclerView>(R.id.ordersRecyclerView) != null){
                    requireView().findViewById<RecyclerView>(R.id.ordersRecyclerView).visibility = View.GONE
                }
                // On any error the list is hidden and the request is sent again at once, with no
                // delay or retry limit.
                getPendingOrders()

            })
        }
    }

    /**
     * Lists the driver's active orders from the token's order list. Orders with status accepted,
     * received, on_way or arrived are kept when the provider is this user, and accepted ones are
     * also kept for any other or missing provider. For example, on_way with provider id 7 for user
     * 9 is dropped, while accepted with no provider is kept.
     */
    private fun getAcceptedOrders(){

        ordersList = ArrayList()
        disposable = client.getUserOrders("${sp.getString(Constants.userToken)}").subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe( { result: OrdersModel ->


            if(requireView().findViewById<SpinKitView>(R.id.spin_kit) != null){
                requireView().findViewById<SpinKitView>(R.id.spin_kit).visibility = View.GONE
            }
            // An empty response goes straight to the pending orders.
            if(result.data.size > 0){
                result.data.forEach { orderDataRecive ->
                        if(orderDataRecive.status_slug == "accepted" ||
                            orderDataRecive.status_slug == "received" ||
                            orderDataRecive.status_slug == "on_way" ||
                            orderDataRecive.status_slug == "arrived"){
                            if(orderDataRecive.provider != null && orderDataRecive.provider.id == sp.getInt(Constants.userID)){
                                ordersList.add(orderDataRecive)

                            }else if(orderDataRecive.status_slug == "accepted"){
                                ordersList.add(orderDataRecive)
                            }


                        }

                }

                //FILTER duplications

                ordersList = ordersList.distinctBy { Pair(it.id, it.order_note) }.toMutableList()
                ordersList = ordersList.distinctBy { Pair(it.id, it.created_at) }.toMutableList()
                // With no active order, or when the stored user type is "merchant", the pending
                // orders are requested as well.
                if(ordersList.size <= 0){
                    getPendingOrders()
                }else if(sp.getString(Constants.userType) == "merchant"){
                    getPendingOrders()
                }

                if(requireView().findViewById<RecyclerView>(R.id.ordersRecyclerView) != null){
                    requireView().findViewById<RecyclerView>(R.id.ordersRecyclerView).layoutManager = LinearLayoutManager(requireActivity().applicationContext, RecyclerView.VERTICAL, false)

                    var list = ordersList.sortedByDescending { orderData ->
                        asShortDate(orderData.created_at!!)
                    }.toMutableList()


                    val adapter = OrdersDeliveryAdapter(
                        ordersList,
                        requireActivity().applicationContext,
                        currentLatLng!!
                    )
                    requireView().findViewById<RecyclerView>(R.id.ordersRecyclerView).adapter = adapter

                    requireView().findViewById<RecyclerView>(R.id.ordersRecyclerView).visibility = View.VISIBLE

                }

                if(requireView().findViewById<SwipeRefreshLayout>(R.id.ordersSwipeToRefresh) != null){
                    if(requireView().findViewById<SwipeRefreshLayout>(R.id.ordersSwipeToRefresh).isRefreshing){
                        requireView().findViewById<SwipeRefreshLayout>(R.id.ordersSwipeToRefresh).isRefreshing = false
                    }
                }
                if(ordersList.size <= 0){
                    getPendingOrders()
                }

            }else{
                getPendingOrders()
            }

        }, { error ->

            if(requireView().findViewById<SwipeRefreshLayout>(R.id.ordersSwipeToRefresh) != null){
                if(requireView().findViewById<SwipeRefreshLayout>(R.id.ordersSwipeToRefresh).isRefreshing){
                    requireView().findViewById<SwipeRefreshLayout>(R.id.ordersSwipeToRefresh).isRefreshing = false
                }
            }
            // Errors clear the refresh indicator and resend this request at once, with no delay or
            // limit.
            getAcceptedOrders()
        })
    }

    /**
     * enabled is 1 to turn order notifications on and 0 to turn them off. The server's reply body
     * is not inspected, and only a successful call stores the flag in sp.
     */
    private fun enableNotifications(enabled:Int) {
        if(activity != null){
            if(requireView().findViewById<SpinKitView>(R.id.spin_kit) != null){
                requireView().findViewById<SpinKitView>(R.id.spin_kit).visibility = View.VISIBLE
            }
            if(requireView().findViewById<RecyclerView>(R.id.ordersRecyclerView) != null){
                requireView().findViewById<RecyclerView>(R.id.ordersRecyclerView).visibility = View.GONE
            }
            disposable = client.enableNotifications("${sp.getString(Constants.userToken)}",enabled).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe( { result: AddBalanceModel ->
                //success
                if(enabled == 1){
                    sp.putBoolean(Constants.notificationEnabled,true)
                    // Turning on also loads the accepted orders; turning off leaves the list
                    // hidden and shows the enable prompt.
                    getAcceptedOrders()
                    requireView().findViewById<ConstraintLayout>(R.id.enableNotificationLayout).visibility = View.GONE
                    requireView().findViewById<Button>(R.id.notification_btn).text = getString(R.string.Stop_Notification)
                    requireView().findViewById<ConstraintLayout>(R.id.notificationsBtnLayout).visibility = View.VISIBLE
                }else{
                    sp.putBoolean(Constants.notificationEnabled,false)
                    requireView().findViewById<ConstraintLayout>(R.id.enableNotificationLayout).visibility = View.VISIBLE
                    requireView().findViewById<Button>(R.id.notification_btn).text = getString(R.string.Enable_Notification)
                    requireView().findViewById<ConstraintLayout>(R.id.notificationsBtnLayout).visibility = View.GONE
                }

                if(requireView().findViewById<SwipeRefreshLayout>(R.id.ordersSwipeToRefresh) != null){
                    if(requireView().findViewById<SwipeRefreshLayout>(R.id.ordersSwipeToRefresh).isRefreshing){
                        requireView().findViewById<SwipeRefreshLayout>(R.id.ordersSwipeToRefresh).isRefreshing = false
                    }
                }

                if(requireView().findViewById<SpinKitView>(R.id.spin_kit) != null){
                    requireView().findViewById<SpinKitView>(R.id.spin_kit).visibility = View.GONE
                }


            }, { error ->

                if(requireView().findViewById<SwipeRefreshLayout>(R.id.ordersSwipeToRefresh) != null){
                    if(requireView().findViewById<SwipeRefreshLayout>(R.id.ordersSwipeToRefresh).isRefreshing){
                        requireView().findViewById<SwipeRefreshLayout>(R.id.ordersSwipeToRefresh).isRefreshing = false
                    }
                }
                if(requireView().findViewById<SpinKitView>(R.id.spin_kit) != null){
                    requireView().findViewById<SpinKitView>(R.id.spin_kit).visibility = View.GONE
                }
                if(requireView().findViewById<RecyclerView>(R.id.ordersRecyclerView) != null){
                    requireView().findViewById<RecyclerView>(R.id.ordersRecyclerView).visibility = View.GONE
                }

                // On error the same value is sent again right away.
                enableNotifications(enabled)
            })
        }

    }
    /**
     * Compares the given epoch millis, read in the default zone, with the day before now in UTC,
     * field by field: the years must match, and yesterday's month and day of month must each be at
     * least the date's. With yesterday on day 10 of a month, a date on day 3 of the same month and
     * year gives true, and day 12 gives false.
     */
    fun isYesterDay(date:Long): Boolean {
        val now = Calendar.getInstance()
        val cdate = Calendar.getInstance()
        cdate.timeInMillis = date
        now.timeZone = TimeZone.getTimeZone("UTC");
        now.add(Calendar.DATE, -1)
        return now[Calendar.YEAR] == cdate[Calendar.YEAR] && now[Calendar.MONTH] >= cdate[Calendar.MONTH] && now[Calendar.DATE] >= cdate[Calendar.DATE]
    }
    /**
     * Any of the three observed broadcasts reloads the accepted orders, whatever the intent holds.
     */
    private val newOrdersForDeliveryReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            getAcceptedOrders()

        }
    }

    override fun onPause() {
        super.onPause()
        // Cancels only the request held last in disposable.
        if (disposable != null)
            disposable!!.dispose()
    }

    override fun onRequestPermissionsResult(requestCode:Int, permissions:Array<String>, grantResults: IntArray) {
        // After a grant the providers are checked again, prompting if both are off.
        if (requestCode == PERMISSION_ID && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            checkLocation()
        }
    }

    /**
     * Asks for high-accuracy updates every 10 minutes, at most every 5. It returns early without
     * fine or coarse location permission. When the client is not connected it connects instead, so
     * updates start from onConnected.
     */
    protected fun startLocationUpdates() {

        // Create the location request to start receiving updates
        mLocationRequest = LocationRequest.create()
        mLocationRequest!!.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        mLocationRequest!!.interval = UPDATE_INTERVAL
        mLocationRequest!!.fastestInterval = FASTEST_INTERVAL




        // Request location updates
        if (ActivityCompat.checkSelfPermission(requireActivity().applicationContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(requireActivity().applicationContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return
        }
        if(mGoogleApiClient != null){
            if(mGoogleApiClient!!.isConnected){
                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this)
            }else{
                mGoogleApiClient!!.connect()
            }
        }else{
            mGoogleApiClient!!.connect()
        }





    }





    /**
     * Runs when the client connects. It starts updates, then takes the last known location, if
     * any, as the current position for currentLatLng and Constants.publicLat/publicLng.
     */
    override fun onConnected(bundle: Bundle?) {


        if(activity != null){
            if (ActivityCompat.checkSelfPermission(requireActivity().applicationContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(requireActivity().applicationContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return
            }
            if(mGoogleApiClient!!.isConnected){
                startLocationUpdates()
            }else{
                mGoogleApiClient!!.connect()
            }





            mLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient)
            // With no last known location the position stays unset until onLocationChanged
            // delivers a fix.
            if (mLocation == null) {
                if(mGoogleApiClient!!.isConnected){
                    startLocationUpdates()
                }else{
                    mGoogleApiClient!!.connect()
                }

            }
            if (mLocation != null) {

                val latitude = mLocation!!.latitude
                val longitude = mLocation!!.longitude
                currentLatLng = LatLng(latitude,longitude)
                Constants.publicLat = mLocation!!.latitude
                Constants.publicLng = mLocation!!.longitude
            }

        }



    }




    override fun onConnectionSuspended(i: Int) {
        println("Connection Suspended")
        // A suspended connection is reopened right away.
        mGoogleApiClient!!.connect()
    }

    override fun onConnectionFailed(connectionResult: ConnectionResult) {
        // Failures are only logged with their error code; no reconnect follows.
        println("Connection failed. Error: " + connectionResult.errorCode)
    }

    override fun onLocationChanged(location: Location) {

        // Updates both the fragment's position and the shared Constants that the pending-order
        // distance filter reads.
        currentLatLng = LatLng(location.latitude,location.longitude)

        Constants.publicLat = location.latitude
        Constants.publicLng = location.longitude
    }

    override fun onStart() {
        super.onStart()
        // The client is null when the setup in onCreateView threw.
        if (mGoogleApiClient != null) {
            mGoogleApiClient!!.connect()
        }
    }

    override fun onStop() {
        super.onStop()
        //to stop getting location updates onStop is called
        if (mGoogleApiClient!!.isConnected) {
            mGoogleApiClient!!.disconnect()
        }
    }



}
