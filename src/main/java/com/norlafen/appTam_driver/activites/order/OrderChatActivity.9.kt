package com.norlafen.appTam_driver.activites.order

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Bundle
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.model.LatLng
import com.norlafen.appTam_driver.R
import com.norlafen.appTam_driver.classes.BaseActivity
import com.norlafen.appTam_driver.models.OrderData
import com.norlafen.appTam_driver.models.PaymentTypes
import com.norlafen.appTam_driver.models.Product
import com.norlafen.appTam_driver.utils.APIClient
import com.norlafen.appTam_driver.utils.Constants
import com.norlafen.appTam_driver.utils.FirestoreDataBase
import com.norlafen.appTam_driver.utils.asString_
import com.paytabs.paytabs_sdk.payment.ui.activities.PayTabActivity
import java.util.Date

class OrderChatActivity : BaseActivity(),
    GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener, LocationListener {



    private var mLocation: Location? = null

    private var mLocationRequest: LocationRequest? = null
    private val UPDATE_INTERVAL = (5 * 1000).toLong()
    private val FASTEST_INTERVAL:Long = 2000
    private var currentLatLng: LatLng? = null
    private val client by lazy { APIClient.create(applicationContext) }
    private var orderAmount:Double = 0.0
    lateinit var orderData: OrderData
    private var mGoogleApiClient: GoogleApiClient? = null

    /**
     * High accuracy, normally every 5 s and never more often than every 2 s.
     */
    protected fun startLocationUpdates() {
        mLocationRequest = LocationRequest.create()
            .setPriority(
                LocationRequest.PRIORITY_HIGH_ACCURACY
            )
            .setInterval(UPDATE_INTERVAL)
            .setFastestInterval(FASTEST_INTERVAL)

        // Without either location permission this returns silently and no updates are registered.
        if (ActivityCompat.checkSelfPermission(
                applicationContext,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED &&
            ActivityCompat.checkSelfPermission(
                applicationContext,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        // When not yet connected, connect() leads to onConnected, which calls back here to
        // register the updates.
        if(mGoogleApiClient != null){
            if(!mGoogleApiClient!!.isConnected){
                mGoogleApiClient!!.connect()
            }else{
                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient,mLocationRequest, this)
            }
        }else{
            mGoogleApiClient!!.connect()
        }
    }

    override fun onConnected(p0: Bundle?) {
        if (ActivityCompat.checkSelfPermission(
                applicationContext,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED &&
            ActivityCompat.checkSelfPermission(
                applicationContext, Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }


        if(!mGoogleApiClient!!.isConnected){
            mGoogleApiClient!!.connect()
        }else{
            startLocationUpdates()

        }

        // Null when no fix is cached yet. The periodic updates requested above fill currentLatLng
        // later.
        mLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient)
        if (mLocation == null) {
            if(!mGoogleApiClient!!.isConnected){

                mGoogleApiClient!!.connect()
            }else{
                startLocationUpdates()

            }
        }

        if (mLocation != null) {
            if(mGoogleApiClient!!.isConnected){
                startLocationUpdates()
            }
            currentLatLng =
                LatLng(mLocation!!.latitude, mLocation!!.longitude)


            // Any exception is swallowed here, including an uninitialized orderData, so a failed
            // upload leaves no trace.
            try {
                val locationList = mutableListOf<Double>(currentLatLng!!.latitude, currentLatLng!!.longitude)

                val location = hashMapOf<String,Any>(
                    Pair("lat", currentLatLng!!.latitude),
                    Pair("lng", currentLatLng!!.longitude),
                    Pair("created", Date().asString_())
                )

                // Only users whose type is not "client" publish their position to the order's
                // location list.
                if(sp!!.getString(Constants.userType) != "client"){
                    FirestoreDataBase.addOrderLocation(orderData.id, location)
                }

            }catch (_:Exception){}







        }
    }

    override fun onConnectionSuspended(p0: Int) {
        println("Connection Suspended")
        // Reconnecting makes onConnected run again, which re-registers location updates.
        mGoogleApiClient!!.connect()
    }

    override fun onConnectionFailed(p0: ConnectionResult) {
        println("Connection failed. Error: " + p0.errorCode)
    }

    override fun onLocationChanged(p0: Location) {
        p0.latitude.toString()
        p0.longitude.toString()
        currentLatLng =
            LatLng(p0.latitude, p0.longitude)
             val locationList = mutableListOf<Double>(currentLatLng!!.latitude, currentLatLng!!.longitude)
    }

    override fun onStart() {
        super.onStart()

        if (mGoogleApiClient != null) {
            mGoogleApiClient!!.connect()
        }
    }

    override fun onStop() {
        super.onStop()
        // Disconnecting ends location updates while stopped. onStart reconnects and onConnected
        // restarts them.
        if (mGoogleApiClient != null) {
            if (mGoogleApiClient!!.isConnected) {
                mGoogleApiClient!!.disconnect()
            }
        }
    }

    /**
     * SNAP_TO_START aligns the target item's top or left edge with the list's start. SNAP_TO_END
     * aligns it with the list's end.
     */
    fun RecyclerView.smoothSnapToPosition(position: Int, snapMode: Int = LinearSmoothScroller.SNAP_TO_START) {
        // Scroller that snaps the target item to the requested edge
        val smoothScroller = object : LinearSmoothScroller(context) {
            override fun getVerticalSnapPreference(): Int = snapMode
            override fun getHorizontalSnapPreference(): Int = snapMode
        }
        smoothScroller.targetPosition = position
        layoutManager?.startSmoothScroll(smoothScroller)
    }

    private fun scrollToBottom(recyclerView: RecyclerView) {
        val layoutManager = recyclerView.layoutManager as LinearLayoutManager
        val lastPosition = recyclerView.adapter!!.itemCount - 1
        layoutManager.scrollToPositionWithOffset(lastPosition, 0)
        recyclerView.post {
            // After layout, align the bottom of the last item with the bottom of the list
            val target = layoutManager.findViewByPosition(lastPosition)
            if (target != null) {
                // The item's view exists only after the first scroll has been laid out, which is
                // why this runs in post. Example: list 1200 px tall, last item 300 px, offset 900,
                // so the item's bottom meets the list's bottom.
                val offset = recyclerView.measuredHeight - target.measuredHeight
                layoutManager.scrollToPositionWithOffset(lastPosition, offset)
            }
        }
    }

    fun getPaymentView() {


        // Only clients see the payment panel. Every other user type gets it hidden.
        if (sp!!.getString(Constants.userType) == "client") {
            // The panel shows only for non-cash orders that are still unpaid.
            if (orderData.payment_type != PaymentTypes.cash_on_delivery.toString() && !orderData.paid) {
                //show payment view
                val view = findViewById<ConstraintLayout>(R.id.paymentView)
                view.isVisible = true

                val orderBill = orderData.bill
                if (orderBill != null) {


                    val vatTaxVal = Constants.aboutData?.vat_tax ?: "0"
                    val vat_tax = (vatTaxVal.toDouble() / 100) * orderBill.delivery_cost

                    var totalAmount: Double = 0.0;

                    // Entries with a null product or null price are skipped. Each remaining entry
                    // adds its price once.
                    orderData.bill?.products?.forEach { cartProduct: Product ->
                        if (cartProduct.product != null && cartProduct.product!!.price != null) {
                            totalAmount += cartProduct.product!!.price!!.toDouble()

                        }

                    }

                    totalAmount += vat_tax



                    // Total is product prices plus VAT on delivery plus delivery. Example: prices
                    // 50 and 30, delivery 20, VAT 15% gives 80 + 3 + 20 = 103.
                    totalAmount += orderBill.delivery_cost


                    val tmp = getString(R.string.total_order_cost, totalAmount)
                    val text = findViewById<TextView>(R.id.paymentOrderTotalTxt)
                    text.text = tmp
                    // Read by openGateway for the product name. It stays 0.0 while the order has
                    // no bill.
                    orderAmount  = totalAmount



                } else {
                    //no "bill" section in order
                }
            } else {
                //order paid or payment type is "cash_on_delivery"
                val view = findViewById<ConstraintLayout>(R.id.paymentView)
                view.isVisible = false
            }
        } else {
            val view = findViewById<ConstraintLayout>(R.id.paymentView)
            view.isVisible = false
        }

    }

    fun openGateway(amount:Double) {
        // The result returns to onActivityResult with request code 1000.
        startActivityForResult(Intent(applicationContext, PayTabActivity::class.java).apply {
            putExtra(
                "pt_merchant_email",
                Constants.merchantEmail
            )
            putExtra(
                "pt_secret_key",
                Constants.merchantSecretKey
            )
            putExtra("language", "en")
            putExtra(
                "pt_transaction_title",
                sp!!.getString(Constants.userName)
            )
            putExtra("pt_amount", amount)
            putExtra("pt_currency_code", "SAR")
            putExtra(
                "pt_customer_phone_number",
                "+" + sp!!.getString(Constants.userPhone)
            )
            putExtra(
                "pt_customer_email",
                if (sp!!.getString(Constants.userEmail) == null || sp!!.getString(Constants.userEmail) == "") "" else sp!!.getString(
                    Constants.userEmail
                ).toString()
            )
            // Example: user 42 and order 17 give "42 - 17".
            putExtra("pt_order_id", "${sp!!.getInt(Constants.userID)} - ${orderData.id}")
            // Uses orderAmount from getPaymentView, not the amount argument.
            putExtra("pt_product_name", "pay order ${orderData.id} total : ${orderAmount}")

            // Billing Address
            putExtra("pt_address_billing", "Saudi Arabia")
            putExtra("pt_city_billing", "Riaydh")
            putExtra("pt_state_billing", "KSA")
            putExtra("pt_country_billing", "SAU")
            putExtra("pt_postal_code_billing", "11564")

            //Shipping Address
            putExtra("pt_address_shipping", "Riyadh, Saudi Arabia")
            putExtra("pt_city_shipping", "Riaydh")
            putExtra("pt_state_shipping", "KSA")
            putExtra("pt_country_shipping", "SAU")
            putExtra("pt_postal_code_shipping", "11564")
            putExtra("pay_button_color", "#3ABFFD")

            putExtra("pt_is_tokenization", false)
        },
            1000
        )
    }

}
