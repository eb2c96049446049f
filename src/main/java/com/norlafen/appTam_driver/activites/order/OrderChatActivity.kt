/*
 * Runs the screen for one order: it shows the order's status, the chat between the order's user
 * and its provider, and the controls for rating, cancelling, invoicing and paying, and it reports
 * the device position while an order is being served. The order comes in as the serializable
 * "orderData" extra. setup wires the buttons, draws the screen with orderStatus, subscribes to the
 * order's Realtime Database node and refetches the order through the API client. Status changes
 * from the database, from API calls or from activity results write orderData.status_slug and call
 * orderStatus again, which redraws the views and the payment panel. Outgoing messages are written
 * to the Realtime Database chat path and also posted to the server through
 * Constants.addNewMessage. setContentView must run before setup, and orderData must be assigned
 * before any handler or timer tick reads it.
 */
package com.norlafen.appTam_driver.activites.order

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DatabaseReference
import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.ktx.storage
import com.google.gson.GsonBuilder
import com.norlafen.appTam_driver.R
import com.norlafen.appTam_driver.activites.order.offers.show_offers.ShowAllOrderOffersActivity
import com.norlafen.appTam_driver.adapters.ChatAdapter
import com.norlafen.appTam_driver.classes.BaseActivity
import com.norlafen.appTam_driver.classes.NotificationCenter
import com.norlafen.appTam_driver.classes.NotificationType
import com.norlafen.appTam_driver.models.Message
import com.norlafen.appTam_driver.models.OrderData
import com.norlafen.appTam_driver.utils.APIClient
import com.norlafen.appTam_driver.utils.Constants
import com.norlafen.appTam_driver.utils.asDate
import com.norlafen.appTam_driver.utils.RealTimeDataBase
import com.norlafen.appTam_driver.utils.SocketService
import io.reactivex.disposables.Disposable
import io.socket.emitter.Emitter
import java.io.File
import java.util.ArrayList
import java.util.Calendar
import java.util.TimeZone
import android.net.Uri
import android.widget.Button
import androidx.constraintlayout.widget.ConstraintLayout
import com.github.dhaval2404.imagepicker.ImagePicker
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.norlafen.appTam_driver.activites.order.bill.BillActivity
import com.norlafen.appTam_driver.activites.order.offers.AddOfferToOrderActivity
import com.norlafen.appTam_driver.activites.order.track.TrackActivity
import com.norlafen.appTam_driver.utils.asString_
import java.util.Date
import java.util.HashMap
import okhttp3.MediaType
import okhttp3.RequestBody
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import com.google.gson.JsonObject
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.Locale
import android.media.Ringtone
import android.media.RingtoneManager
import android.widget.ImageView
import android.widget.Toast
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.norlafen.appTam_driver.utils.MyPreferenceManager
import android.content.DialogInterface
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.location.LocationServices
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.norlafen.appTam_driver.utils.LocaleHelper
import org.json.JSONException
import com.norlafen.appTam_driver.models.User__
import jp.wasabeef.glide.transformations.BlurTransformation
import android.graphics.BitmapFactory
import okhttp3.MultipartBody
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.util.Log
import android.widget.LinearLayout
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import android.Manifest
import androidx.core.app.ActivityCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearSmoothScroller
import com.norlafen.appTam_driver.models.PaymentTypes
import com.norlafen.appTam_driver.models.Product
import com.norlafen.appTam_driver.utils.FirestoreDataBase
import com.paytabs.paytabs_sdk.payment.ui.activities.PayTabActivity

/**
 * The activity is also its own GoogleApiClient connection callback and fused-location listener.
 * checkLocation builds the client with these callbacks. onConnected and onLocationChanged then
 * send positions to Firestore for any user whose type is not client.
 */
@SuppressLint("Registered")
class OrderChatActivity : BaseActivity(), GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener, LocationListener {
    /**
     * Set by getPaymentView to the computed total and passed to openGateway by the payment button.
     * It stays 0.0 until an unpaid client order with a bill has been drawn.
     */
    var orderAmount: Double = 0.0
    /**
     * 0 means no star is chosen, and button2 sends nothing while it is 0. The star buttons set it
     * to 1 through 5, and the rateMandoob setter puts it back to 0.
     */
    var rate: Int = 0
    /**
     * Written by checkRate with the id of an ordersRate entry whose rate is empty; a later match
     * in the same snapshot overwrites an earlier one.
     */
    var orderID: Int = 0
    /**
     * Assigned in setup from the intent extra and replaced whole by reloadOrderData and by the
     * bill result. status_slug is also changed in place by the database listeners and by
     * changeOrderStatus. Reading it before setup throws UninitializedPropertyAccessException.
     */
    lateinit var orderData: OrderData
    lateinit var mFusedLocationClient: FusedLocationProviderClient
    /**
     * PNG copy of the most recently picked chat image, written to the cache directory in
     * onActivityResult. Each new pick overwrites the same file.
     */
    var imgFile: File? = null
    private var mLocationManager: LocationManager? = null
    private var listener: LocationListener? = null
    private var locationManager: LocationManager? = null
    /**
     * Set in onCreate from RealTimeDataBase.database. The chat listener is attached under this
     * reference and removed from it.
     */
    var database: DatabaseReference? = null
    /**
     * Non-null means a chat child listener has been attached. listenForNewMessages uses it as a
     * guard, so repeated calls attach only one listener. onDestroy sets it back to null.
     */
    var chatListener: ChildEventListener? = null
    var storage: FirebaseStorage? = null
    /**
     * Points at the "images" folder of Firebase Storage. uploadImage stores each picked file under
     * the last path segment of its URI.
     */
    var storageRef: StorageReference? = null
    var chatAdapter: ChatAdapter? = null
    /**
     * Holds only the latest Rx subscription, because every API call here overwrites it. onDestroy
     * disposes whatever it holds at that moment.
     */
    var disposable: Disposable? = null
    /**
     * Last known device position, set by onConnected from the last location and by
     * onLocationChanged on each update.
     */
    var currentLatLng: LatLng? = null
    private var mGoogleApiClient: GoogleApiClient? = null
    private var mLocationRequest: LocationRequest? = null
    private var mLocation: Location? = null


    /**
     * True when either the GPS or the network provider is on; the double negation is an OR.
     * Example: GPS off and network on gives !(true && false), which is true.
     */
    private fun isLocationEnabled(): Boolean {
        locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return !(!locationManager!!.isProviderEnabled(LocationManager.GPS_PROVIDER) && !locationManager!!.isProviderEnabled(
            LocationManager.NETWORK_PROVIDER
        ))
    }

    // Only a true value is stored; it resets the rating controls
    var rateMandoob: Boolean = false
        set(value) {
            // Assigning false neither stores nor resets anything. Once true, the field stays true
            // for the life of this instance, so every later press of button2 goes to
            // sendStoreRate.
            if (value) {
                field = value

                // The five stars go back to their plain drawables, without the doubled suffix that
                // marks the chosen star, so the same row can be reused for the store rating.
                val imgBtn1 = findViewById<ImageButton>(R.id.imgBtn1)
                imgBtn1.setImageDrawable(
                    ContextCompat
                        .getDrawable(applicationContext, R.drawable.ic_rate_1)
                )
                val imgBtn2 = findViewById<ImageButton>(R.id.imgBtn2)
                imgBtn2.setImageDrawable(
                    ContextCompat
                        .getDrawable(applicationContext, R.drawable.ic_rate_2)
                )
                val imgBtn3 = findViewById<ImageButton>(R.id.imgBtn3)
                imgBtn3.setImageDrawable(
                    ContextCompat
                        .getDrawable(applicationContext, R.drawable.ic_rate_3)
                )
                val imgBtn4 = findViewById<ImageButton>(R.id.imgBtn4)
                imgBtn4.setImageDrawable(
                    ContextCompat
                        .getDrawable(applicationContext, R.drawable.ic_rate_4)
                )
                val imgBtn5 = findViewById<ImageButton>(R.id.imgBtn5)
                imgBtn5.setImageDrawable(
                    ContextCompat
                        .getDrawable(applicationContext, R.drawable.ic_rate_5)
                )
                // The comment is cleared and the heading is changed to the store-service question.
                // Together these mark the second rating step.
                val commentTxt = findViewById<EditText>(R.id.commentTxt)
                commentTxt.setText("")
                val textView24 = findViewById<TextView>(R.id.textView24)
                textView24.setText(getString(R.string.How_was_store_service))


                // With rate back at 0, button2 ignores presses until a star is picked for the
                // store.
                rate = 0
            }
        }


    // Shows the cancel button while the order was updated no more than 3 minutes ago
    val timer: CountDownTimer = object : CountDownTimer(180000, 1000) {


        // Runs every second and compares the current time with orderData.updated_at.
        // Calendar.timeInMillis is epoch time whatever zone is set, so the UTC zone does not
        // change currentMillis.
        override fun onTick(millisUntilFinished: Long) {
            val cal = Calendar.getInstance()
            cal.timeZone = TimeZone.getTimeZone("UTC")

            var currentMillis = cal.timeInMillis

            val orderTime = asDate(orderData.updated_at).time

            val elapsedMillis = currentMillis - orderTime
            // Integer division truncates. Example: 239,000 ms elapsed gives 3, so the button stays
            // visible; 240,000 ms gives 4, so the button is hidden and the timer stops itself. The
            // button can therefore show until just under four minutes after updated_at.
            val elapsedMinutes = elapsedMillis / (60 * 1000)

            if (elapsedMinutes <= 3) {
                findViewById<ImageButton>(R.id.cancelOrderBtn_).visibility = View.VISIBLE
            } else {
                findViewById<ImageButton>(R.id.cancelOrderBtn_).visibility = View.GONE
                // Stops further ticks. Only the accepted branch of orderStatus starts the timer
                // again.
                this.cancel()
            }
        }

        // Runs once when the 180,000 ms countdown ends and applies the same three-minute check one
        // last time.
        override fun onFinish() {
            val cal = Calendar.getInstance()
            cal.timeZone = TimeZone.getTimeZone("UTC")

            var currentMillis = cal.timeInMillis

            val orderTime = asDate(orderData.updated_at).time

            val elapsedMillis = currentMillis - orderTime
            val elapsedMinutes = elapsedMillis / (60 * 1000)

            if (elapsedMinutes <= 3) {
                findViewById<ImageButton>(R.id.cancelOrderBtn_).visibility = View.VISIBLE
            } else {
                findViewById<ImageButton>(R.id.cancelOrderBtn_).visibility = View.GONE
                this.cancel()
            }
        }
    }
    /**
     * List of chat entries shared with ChatAdapter. The adapter click handler reads entries from
     * it by position.
     */
    var chatMessagesList: MutableList<Message> = mutableListOf()

    /**
     * Built on first use, which happens after onCreate, so applicationContext is ready. All order,
     * rate and status requests below go through it.
     */
    private val client: APIClient by lazy {
        APIClient.create(applicationContext)
    }

    /**
     * URL of the other party's picture, shown in imageView9. A branch of orderStatus that sets
     * nothing keeps the value from an earlier call, which starts out null.
     */
    private var friendImg: String? = null
    private var myImg: String? = null

    /**
     * Shared by every Glide load here: ic_17 shows while loading, and the disk cache strategy is
     * automatic.
     */
    val requestOptions = RequestOptions()
        .placeholder(R.drawable.ic_17)
        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)

    /**
     * Request code checked in onRequestPermissionsResult; a grant on it runs checkLocation again.
     */
    private val PERMISSION_ID = 44
    /**
     * Location updates are requested every 5,000 ms and accepted as often as every 2,000 ms
     * (FASTEST_INTERVAL).
     */
    private val UPDATE_INTERVAL = (5 * 1000).toLong()
    private val FASTEST_INTERVAL:Long = 2000


    /**
     * Registered in setup and removed in onDestroy. It detaches the chat listener before
     * recreate(), which rebuilds the activity and runs setup again.
     */
    private val closeChatActivity: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(
            context: Context,
            intent: Intent
        ) {
            if (chatListener != null)
                database!!.removeEventListener(chatListener!!)

            recreate()
        }
    }
    /**
     * Registered in onResume and removed in onPause, so it acts only while the screen is in front.
     * It only makes sure the chat listener is attached.
     */
    private val newChatMessage: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(
            context: Context,
            intent: Intent
        ) {
            getOrderChat()
        }
    }
    /**
     * Parses the "offerArray" extra as an untyped Gson map. Gson returns JSON numbers as Double,
     * which is why every id is cast to Double and then toInt. A missing key or wrong type throws
     * inside the try, and the catch ignores it.
     */
    private val newOrderOffer: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(
            context: Context,
            intent: Intent
        ) {
            runOnUiThread {
                getOrderChat()
            }

            try {
                val offerArray = intent.getStringExtra("offerArray")

                val offerMap =  GsonBuilder().create().fromJson(
                    offerArray,
                    Map::class.java
                ) as? Map<String, Any?>

                if (offerMap != null) {
                    val orderMap = offerMap["order"] as Map<String, Any?>

                    // Acts only when the offer's order belongs to the signed-in user. Example:
                    // client 12.0 becomes 12 and is compared with the stored userID.
                    if ((orderMap["client"] as Double).toInt() == SP!!.getInt(Constants.userID)) {

                        // The offer is recorded in the Realtime Database only when it names a
                        // salesMan. The salesman id comes from salesMan.id and the order id from
                        // data.id.
                        if (offerMap["salesMan"] != null) {
                            val salesMan = offerMap["salesMan"] as Map<String, Any?>
                            val data = offerMap["data"] as Map<String, Any?>

                            val salesManId = (salesMan["id"] as Double).toInt()
                            var orderId = (data["id"] as Double).toInt()

                            RealTimeDataBase.createOrderOffer(orderId, salesManId)

                        }

                        // Constants.hasOffer is a global flag. It is set before the start, so
                        // later offers do not open another offers screen until other code clears
                        // it. FLAG_ACTIVITY_NEW_TASK is added because the start goes through the
                        // receiver's context.
                        if (!Constants.hasOffer) {
                            val offersIntent =
                                Intent(
                                    applicationContext,
                                    ShowAllOrderOffersActivity::class.java
                                )
                            offersIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            offersIntent.putExtra(
                                "orderId",
                                (orderMap["id"] as Double).toInt()
                            )
                            Constants.hasOffer = true
                            context.startActivity(offersIntent)
                        }

                    }
                }

            } catch (e: Exception) {

            }
        }
    }


    /**
     * setContentView has to come before setup, because setup and everything it calls look up views
     * with findViewById.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_chat)

        database = RealTimeDataBase.database
        storage = Firebase.storage

        // Every chat image uploaded from this screen is stored under the "images" child of the
        // storage root.
        storageRef = storage!!.reference.child("images")


        setup()


    }

    private fun setup() {
        // On a connected socket, an empty "newOffer" listener is added on each setup call. If the
        // socket is missing or disconnected, SocketService connects it instead.
        if (SocketService.socket != null) {
            if (SocketService.socket!!.connected()) {
                SocketService.socket!!.on(
                    "newOffer",
                    Emitter.Listener { }
                );
            } else {
                SocketService.connectSocket(applicationContext);
            }
        } else {
            SocketService.connectSocket(applicationContext);
        }

        // The cast throws if the extra is missing or of another type. Every later method relies on
        // orderData being set here.
        orderData = intent.getSerializableExtra("orderData") as OrderData




        findViewById<RecyclerView>(R.id.chatRecyclerView).layoutManager =
            LinearLayoutManager(applicationContext, LinearLayoutManager.VERTICAL, false)

        // Order of calls: the buttons are wired, then orderStatus draws from the intent's copy.
        // After that, the database listeners and reloadOrderData may replace orderData and draw
        // the screen again.
        buttons()
        orderStatus()
        listenToDataBaseChanges()
        reloadOrderData()
        // For send, pending, waiting and canceled orders, internalMessages builds local entries
        // and sets the adapter. Any other status attaches the live chat listener and shows the
        // track and call rows.
        if (orderData.status_slug == "send" || orderData.status_slug == "pending" || orderData.status_slug == "waiting") {
            internalMessages()
        } else if (orderData.status_slug == "canceled") {
            internalMessages()
        } else {
            getOrderChat()
            findViewById<RelativeLayout>(R.id.trackLayout).visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.callLayout).visibility = View.VISIBLE
        }

        // Registered here rather than in onResume, so it stays active while the screen is paused,
        // until onDestroy removes it.
        NotificationCenter().addObserver(this, NotificationType.closeChatActivity, closeChatActivity)


    }

    private fun buttons() {
        // Both back buttons detach the chat listener before finish(), so no more messages are
        // delivered to this instance.
        findViewById<Button>(R.id.menu_btn_).setOnClickListener {
            if (chatListener != null)
                database!!.removeEventListener(chatListener!!)
            finish()
        }

        findViewById<Button>(R.id.menu_btn).setOnClickListener {
            if (chatListener != null)
                database!!.removeEventListener(chatListener!!)
            finish()
        }

        // Opens the offer screen with the current order. When that flow sets
        // Constants.dismissChatFromAddOffer, onResume closes this screen.
        findViewById<Button>(R.id.readyToDeliverBtn).setOnClickListener {

            val intent = Intent(this, AddOfferToOrderActivity::class.java)
            intent.putExtra("orderData", orderData)
            startActivity(intent)

        }

        // The number is picked by role. A driver or merchant who owns the order calls the
        // provider, any other driver or merchant calls the order's user, and a client calls the
        // provider. Other user types open the dialer with an empty number. ACTION_DIAL only opens
        // the dialer and places no call.
        findViewById<Button>(R.id.callBtn).setOnClickListener {

            var number = ""
            if (sp!!.getString(Constants.userType) == "driver" || sp!!.getString(Constants.userType) == "merchant") {
                if (sp!!.getInt(Constants.userID) == orderData.user.id) {
                    number = orderData.provider.phone
                } else {
                    number = orderData.user.phone
                }
            } else if (sp!!.getString(Constants.userType) == "client") {
                number = orderData.provider.phone
            }
            startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$number")))
        }

        findViewById<Button>(R.id.trackBtn).setOnClickListener {


            // The owner of the order, client or driver or merchant, gets TrackActivity. The
            // serving driver or merchant gets Google Maps navigation: to the client point while
            // the status is accepted, otherwise to the delivery point. Without Maps installed, the
            // tap does nothing.
            if (sp!!.getString(Constants.userType) == "driver" || sp!!.getString(Constants.userType) == "merchant") {
                if (sp!!.getInt(Constants.userID) == orderData.user.id) {
                    val intent = Intent(applicationContext, TrackActivity::class.java)
                    intent.putExtra("orderData", orderData)
                    intent.putExtra("firstTime", true)
                    startActivity(intent)
                } else {
                    if (isGoogleMapsInstalled()) {
                        var latitude = ""
                        var lng = ""
                        if (orderData.status_slug =="accepted"){
                            latitude = orderData.client_lat.toString()
                            lng = orderData.client_lng.toString()
                        }else{
                            latitude = orderData.delivering_lat.toString()
                            lng = orderData.delivering_lng.toString()
                        }
                        val mapIntent = Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("google.navigation:q=$latitude,$lng&mode=d")
                        )
                        // Make the Intent explicit by setting the Google Maps package
                        mapIntent.setPackage("com.google.android.apps.maps");
                        // Attempt to start an activity that can handle the Intent
                        startActivity(mapIntent)
                    }
                }
            } else if (sp!!.getString(Constants.userType) == "client") {
                val intent = Intent(applicationContext, TrackActivity::class.java)
                intent.putExtra("orderData", orderData)
                intent.putExtra("firstTime", true)
                startActivity(intent)
            }
        }

        // The picked image is compressed to about 1024 KB and at most 1080x1080. The result comes
        // back to onActivityResult with request code 111.
        findViewById<Button>(R.id.selectImgBtn).setOnClickListener {
            ImagePicker.with(this)
                .compress(1024)
                .maxResultSize(1080, 1080)
                .start(111)
        }

        // The button is disabled while the message is built. Without a provider there is no
        // receiver, so the handler returns early and enables the button again.
        findViewById<Button>(R.id.sendBtn).setOnClickListener { it ->
            try {
                it.isEnabled = false

                hideKeyboard()
                val msg = findViewById<EditText>(R.id.msgTxt).text.toString()

                if (orderData.provider == null) {
                    it.isEnabled = true
                    return@setOnClickListener

                }

                var senderId = 0
                var receiverId = 0
                // A driver or merchant sends as themselves to the order's user. Everyone else
                // sends as the order's user to the provider.
                if (sp!!.getString(Constants.userType) == "driver" || sp!!.getString(Constants.userType) == "merchant") {
                    senderId = sp!!.getInt(Constants.userID)
                    receiverId = orderData.user.id
                } else {
                    receiverId = orderData.provider.id
                    senderId = orderData.user.id
                }

                it.isEnabled = true
                // Empty text sends nothing. Otherwise the message goes to the order's Realtime
                // Database chat path and, as plain text without an image part, to the server.
                if (msg.length > 0) {
                    val chatMsg: HashMap<String, Any> = HashMap()
                    chatMsg["created"] = Date().asString_()
                    chatMsg["msg"] = msg
                    chatMsg["sender"] = senderId
                    chatMsg["to"] = receiverId
                    RealTimeDataBase.createNewMsg(orderData.user.id, orderData.id, chatMsg)
                    val bodyMsg: RequestBody =
                        RequestBody.create(MediaType.parse("text/plain"), msg)
                    Constants.addNewMessage(applicationContext, orderData.id, bodyMsg, null)
                    findViewById<EditText>(R.id.msgTxt).setText("")
                }

            } catch (e: Exception) {
                // Any exception is reported to Crashlytics and the button is enabled again, so the
                // user can retry.
                FirebaseCrashlytics.getInstance().recordException(e)
                it.isEnabled = true
            }
        }

        findViewById<RecyclerView>(R.id.chatRecyclerView).addOnLayoutChangeListener(
            ChatLayoutChangeListener(
                this
            )
        )
        // Moves the order through its status steps. accepted becomes received through the API.
        // received opens BillActivity with request code 1100, whose result sets on_way. on_way
        // becomes arrived, and arrived becomes delivered. delivered and canceled only hide the
        // track, call and toolbar views. Any other status does nothing.
        findViewById<Button>(R.id.mandoobActionBtn).setOnClickListener {

            if (orderData.status_slug == "accepted") {
                changeOrderStatus("received")
            } else if (orderData.status_slug == "received") {
                val intent = Intent(this, BillActivity::class.java)
                intent.putExtra("orderData", orderData)
                // Without a request, BillActivity gets no deliveryCost or offerID extras, only the
                // order and its id.
                if (orderData.request != null) {
                    intent.putExtra("deliveryCost", orderData.request.price)
                    intent.putExtra("offerID", orderData.request.id)
                }
                intent.putExtra("orderID", orderData.id)
                startActivityForResult(intent, 1100)
            } else if (orderData.status_slug == "on_way") {
                changeOrderStatus("arrived")
            } else if (orderData.status_slug == "arrived") {

                changeOrderStatus("delivered")

            } else if (orderData.status_slug == "delivered" || orderData.status_slug == "canceled") {
                findViewById<RelativeLayout>(R.id.trackLayout).visibility = View.GONE
                findViewById<RelativeLayout>(R.id.callLayout).visibility = View.GONE
                findViewById<ConstraintLayout>(R.id.toolbar_).visibility = View.GONE
            }

        }

        // Pays orderAmount as getPaymentView last computed it; this is 0.0 if no bill has been
        // shown.
        findViewById<Button>(R.id.paymentActionBtn).setOnClickListener {
            openGateway(orderAmount)
        }

        findViewById<Button>(R.id.cancelOrderBtn).setOnClickListener(
            CancelOrderClickListener(
                this
            )
        )

        // The small image button forwards to the main cancel button, so both go through
        // CancelOrderClickListener.
        findViewById<ImageButton>(R.id.cancelOrderBtn_).setOnClickListener {
            findViewById<Button>(R.id.cancelOrderBtn).performClick()
        }


        // Each star shows its own highlighted drawable and puts the other four back to plain, so
        // only the chosen star is marked rather than a filled row. rate takes the star's index.
        findViewById<ImageButton>(R.id.imgBtn1).setOnClickListener {
            findViewById<ImageButton>(R.id.imgBtn1).setImageDrawable(
                ContextCompat.getDrawable(
                    applicationContext,
                    R.drawable.ic_rate_1_1
                )
            )
            findViewById<ImageButton>(R.id.imgBtn2).setImageDrawable(
                ContextCompat.getDrawable(
                    applicationContext,
                    R.drawable.ic_rate_2
                )
            )
            findViewById<ImageButton>(R.id.imgBtn3).setImageDrawable(
                ContextCompat.getDrawable(
                    applicationContext,
                    R.drawable.ic_rate_3
                )
            )
            findViewById<ImageButton>(R.id.imgBtn4).setImageDrawable(
                ContextCompat.getDrawable(
                    applicationContext,
                    R.drawable.ic_rate_4
                )
            )
            findViewById<ImageButton>(R.id.imgBtn5).setImageDrawable(
                ContextCompat.getDrawable(
                    applicationContext,
                    R.drawable.ic_rate_5
                )
            )
            rate = 1
        }
        findViewById<ImageButton>(R.id.imgBtn2).setOnClickListener {
            findViewById<ImageButton>(R.id.imgBtn1).setImageDrawable(
                ContextCompat.getDrawable(
                    applicationContext,
                    R.drawable.ic_rate_1
                )
            )
            findViewById<ImageButton>(R.id.imgBtn2).setImageDrawable(
                ContextCompat.getDrawable(
                    applicationContext,
                    R.drawable.ic_rate_2_2
                )
            )
            findViewById<ImageButton>(R.id.imgBtn3).setImageDrawable(
                ContextCompat.getDrawable(
                    applicationContext,
                    R.drawable.ic_rate_3
                )
            )
            findViewById<ImageButton>(R.id.imgBtn4).setImageDrawable(
                ContextCompat.getDrawable(
                    applicationContext,
                    R.drawable.ic_rate_4
                )
            )
            findViewById<ImageButton>(R.id.imgBtn5).setImageDrawable(
                ContextCompat.getDrawable(
                    applicationContext,
                    R.drawable.ic_rate_5
                )
            )
            rate = 2
        }
        findViewById<ImageButton>(R.id.imgBtn3).setOnClickListener {
            findViewById<ImageButton>(R.id.imgBtn1).setImageDrawable(
                ContextCompat.getDrawable(
                    applicationContext,
                    R.drawable.ic_rate_1
                )
            )
            findViewById<ImageButton>(R.id.imgBtn2).setImageDrawable(
                ContextCompat.getDrawable(
                    applicationContext,
                    R.drawable.ic_rate_2
                )
            )
            findViewById<ImageButton>(R.id.imgBtn3).setImageDrawable(
                ContextCompat.getDrawable(
                    applicationContext,
                    R.drawable.ic_rate_3_3
                )
            )
            findViewById<ImageButton>(R.id.imgBtn4).setImageDrawable(
                ContextCompat.getDrawable(
                    applicationContext,
                    R.drawable.ic_rate_4
                )
            )
            findViewById<ImageButton>(R.id.imgBtn5).setImageDrawable(
                ContextCompat.getDrawable(
                    applicationContext,
                    R.drawable.ic_rate_5
                )
            )
            rate = 3
        }
        findViewById<ImageButton>(R.id.imgBtn4).setOnClickListener {
            findViewById<ImageButton>(R.id.imgBtn1).setImageDrawable(
                ContextCompat.getDrawable(
                    applicationContext,
                    R.drawable.ic_rate_1
                )
            )
            findViewById<ImageButton>(R.id.imgBtn2).setImageDrawable(
                ContextCompat.getDrawable(
                    applicationContext,
                    R.drawable.ic_rate_2
                )
            )
            findViewById<ImageButton>(R.id.imgBtn3).setImageDrawable(
                ContextCompat.getDrawable(
                    applicationContext,
                    R.drawable.ic_rate_3
                )
            )
            findViewById<ImageButton>(R.id.imgBtn4).setImageDrawable(
                ContextCompat.getDrawable(
                    applicationContext,
                    R.drawable.ic_rate_4_4
                )
            )
            findViewById<ImageButton>(R.id.imgBtn5).setImageDrawable(
                ContextCompat.getDrawable(
                    applicationContext,
                    R.drawable.ic_rate_5
                )
            )
            rate = 4
        }
        findViewById<ImageButton>(R.id.imgBtn5).setOnClickListener {
            findViewById<ImageButton>(R.id.imgBtn1).setImageDrawable(
                ContextCompat.getDrawable(
                    applicationContext,
                    R.drawable.ic_rate_1
                )
            )
            findViewById<ImageButton>(R.id.imgBtn2).setImageDrawable(
                ContextCompat.getDrawable(
                    applicationContext,
                    R.drawable.ic_rate_2
                )
            )
            findViewById<ImageButton>(R.id.imgBtn3).setImageDrawable(
                ContextCompat.getDrawable(
                    applicationContext,
                    R.drawable.ic_rate_3
                )
            )
            findViewById<ImageButton>(R.id.imgBtn4).setImageDrawable(
                ContextCompat.getDrawable(
                    applicationContext,
                    R.drawable.ic_rate_4
                )
            )
            findViewById<ImageButton>(R.id.imgBtn5).setImageDrawable(
                ContextCompat.getDrawable(
                    applicationContext,
                    R.drawable.ic_rate_5_5
                )
            )
            rate = 5
        }

        // The first submit goes to sendRate. Once rateMandoob has turned true it goes to
        // sendStoreRate. Presses with rate 0 are ignored in both stages.
        findViewById<Button>(R.id.button2).setOnClickListener {

            if (!rateMandoob) {
                if (rate != 0) {
                    sendRate()
                }
            } else {
                if (rate != 0) {
                    sendStoreRate()
                }
            }
        }

    }

    /**
     * Posts the rate and comment for this order with the user token. On success the rating is
     * written to the Realtime Database as a string, which fills the entry that checkRate looks
     * for. On failure the error is only printed and the rating layout stays open.
     */
    private fun sendRate() {
        val rateBody= JsonObject()
        rateBody.addProperty("rate",rate)
        rateBody.addProperty("comment",findViewById<EditText>(R.id.commentTxt).text.toString())
        hideKeyboard()
        disposable= client.addOrderRate(orderData.id,getSP()!!.getString(Constants.userToken).toString(),rateBody)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                RealTimeDataBase.createOrderRate(getSP()!!.getInt(Constants.userID),orderData.id,orderData.store_id,rate.toString())
                findViewById<EditText>(R.id.commentTxt).setText("")
                // Orders from a store go on to the courier rating; otherwise the rating is done
                if ((orderData.store_id ?: 0)>0)
                    rateMandoob = true
                else
                    findViewById<RelativeLayout>(R.id.rateLayout).visibility=View.GONE
            },{ it.printStackTrace() })
    }

    /**
     * Rates the store by store_id. On success it writes the same order rate entry as sendRate,
     * hides the rating layout and clears the comment.
     */
    @SuppressLint("CheckResult")
    private fun sendStoreRate() {
        val rateBody= JsonObject()
        rateBody.addProperty("rate",rate)
        rateBody.addProperty("comment",findViewById<EditText>(R.id.commentTxt).text.toString())
        hideKeyboard()
        // store_id must be non-null here.
        disposable=client.addStoreRate(orderData.store_id!!,getSP()!!.getString(Constants.userToken).toString(),rateBody)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                RealTimeDataBase.createOrderRate(getSP()!!.getInt(Constants.userID),orderData.id,orderData.store_id,rate.toString())
                findViewById<RelativeLayout>(R.id.rateLayout).visibility=View.GONE
                findViewById<EditText>(R.id.commentTxt).setText("")
            },{ it.printStackTrace() })
    }

    @SuppressLint("CheckResult")
    fun cancelOrder(){
        val type:Int
        // A pending order is sent with type 3; any other status is sent with type 1.
        type = if (orderData.status_slug != "pending")
            1
        else
            if (orderData.status_slug == "pending")
                3
            else
                1
        // Both the success and the error callback mark the order canceled in the Realtime Database
        // and close the screen, so the screen closes even when the API call fails.
        disposable=client.cancelOrder(orderData.id,getSP()!!.getString(Constants.userToken).toString(),type)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({

                RealTimeDataBase.updateOrderStatus(orderData.id,"canceled")
                finish()
            },{

                RealTimeDataBase.updateOrderStatus(orderData.id,"canceled")
                finish()
            })
    }

    /**
     * getApplicationInfo throws NameNotFoundException when the package is absent. Only that
     * exception is turned into false.
     */
    fun isGoogleMapsInstalled(): Boolean {
        return try {
            packageManager.getApplicationInfo("com.google.android.apps.maps", 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }

    }


    /**
     * On API success the local status is set, mirrored to the Realtime Database and redrawn. For
     * delivered, an order rate entry for the order's user is also created through the
     * three-argument createOrderRate, without a rate. On failure the error is only printed and the
     * status stays as it was.
     */
    @SuppressLint("CheckResult")
    private fun changeOrderStatus(status: String) {
        disposable=client.changeOrderStatus(orderData.id,status)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({_ ->
                orderData.status_slug=status
                RealTimeDataBase.updateOrderStatus(orderData.id,status)
                if (status=="delivered" )
                    RealTimeDataBase.createOrderRate(orderData.user.id,orderData.id,orderData.store_id)
                orderStatus()

            }, { it.printStackTrace() })
    }
    /**
     * Reverse-geocodes the first result into "featureName, locality, adminArea, countryName".
     * Returns "" when no geocoder is present, when there is no result, or when anything throws.
     */
    private fun getAddressName(latLng: LatLng): String {
        try {
            val latitude = latLng.latitude
            val longitude = latLng.longitude
            val gcd = Geocoder(this, Locale.getDefault())
            val addresses: List<Address>
            if (Geocoder.isPresent()) {
                addresses = gcd.getFromLocation(latitude, longitude, 1)
                if (addresses.isNotEmpty()) {
                    val address = addresses[0].getAddressLine(0)
                    val address2 = addresses[0].getAddressLine(1)
                    val city = addresses[0].locality
                    val state = addresses[0].adminArea
                    val country = addresses[0].countryName
                    val postalCode = addresses[0].postalCode
                    val knownName = addresses[0].featureName
                    // String concatenation turns a null part into the text "null". Example:
                    // feature "12" with no locality gives "12, null, …".
                    val showAddressName = "" + knownName + ", " + city + ", " + state + ", " + country
                    return showAddressName
                }
            }
            return ""
        } catch (e: Exception) {
         return ""
        }

    }

    // Fills in the order details and shows or hides views according to the
    // order's status and the current user's role.
    private fun orderStatus() {

        // Both header variants, with and without the trailing underscore, get the same store name
        // and order number, so either toolbar can be shown.
        findViewById<TextView>(R.id.storeName_).text = orderData.store_name
        findViewById<TextView>(R.id.storeName).text = orderData.store_name
        findViewById<ConstraintLayout>(R.id.chatMsgLayout).visibility = View.VISIBLE
        findViewById<TextView>(R.id.textView17).text = resources.getString(R.string.shippingFee)
        findViewById<TextView>(R.id.textView17).visibility = View.VISIBLE
        findViewById<TextView>(R.id.textView18).visibility = View.VISIBLE
        findViewById<TextView>(R.id.orderNumber).text =
            "${getString(R.string.orderNumber)} ${orderData.id}"
        findViewById<TextView>(R.id.orderNumber_).text =
            "${getString(R.string.orderNumber)} ${orderData.id}"

        // The store image is filled through RealTimeDataBase.getOrderData from the order id.
        RealTimeDataBase.getOrderData(applicationContext,orderData.id,findViewById<ImageView>(R.id.storeImg))
        RealTimeDataBase.getOrderData(applicationContext,orderData.id,findViewById<ImageView>(R.id.storeImg))
        findViewById<Button>(R.id.readyToDeliverBtn).visibility = View.GONE
        findViewById<ConstraintLayout>(R.id.mandoobToolbar_).visibility = View.GONE

        // myImg is read from getSP(); friendImg is chosen by role below.
        myImg = getSP()!!.getString(Constants.userImageUrl).toString()
        // The fee shows the request's price with the currency label, or 0 when the order has no
        // request.
        if (orderData.request != null) {
            findViewById<TextView>(R.id.textView18).text = "${orderData.request?.price} ${resources.getString(R.string.sar)}"

        }else{
            findViewById<TextView>(R.id.textView18).text="0 ${resources.getString(R.string.sar)}"

        }

        // For drivers and merchants the views split on ownership. The owner sees the provider's
        // name and picture. The serving party sees the user, the serving toolbar and the
        // ready-to-deliver button.
        if (getSP()!!.getString(Constants.userType) == "driver" ||
            getSP()!!.getString(Constants.userType) == "merchant"){
            findViewById<Button>(R.id.readyToDeliverBtn).visibility = View.VISIBLE

            if(getSP()!!.getInt(Constants.userID)==orderData.user.id){
                findViewById<Button>(R.id.readyToDeliverBtn).visibility = View.GONE
                findViewById<ConstraintLayout>(R.id.mandoobToolbar_).visibility = View.GONE
                if (orderData.provider!=null){
                    findViewById<TextView>(R.id.textView16).text = orderData.provider.name
                    friendImg = orderData.provider.image
                }
                findViewById<TextView>(R.id.trackTxt).text  = resources.getString(R.string.track)
            }else{
                findViewById<ConstraintLayout>(R.id.toolbar_).visibility = View.VISIBLE
                findViewById<ConstraintLayout>(R.id.mandoobToolbar_).visibility = View.VISIBLE
                findViewById<Button>(R.id.readyToDeliverBtn).visibility = View.VISIBLE
                findViewById<TextView>(R.id.textView18).visibility = View.VISIBLE
                findViewById<TextView>(R.id.textView17).visibility = View.VISIBLE

                findViewById<TextView>(R.id.trackTxt).text  = resources.getString(R.string.track_)
                findViewById<TextView>(R.id.textView16).text = orderData.user.name
                // The user's picture is taken only when it is not null; otherwise friendImg keeps
                // whatever it held before.
                if (orderData.user.image != null) {
                     friendImg =  if(orderData.user.image !=null)orderData?.user?.image else null
                }
            }
            Glide.with(applicationContext).setDefaultRequestOptions(requestOptions)
                .load(friendImg)
                .transform(CenterCrop(), RoundedCorners(100))
                .into(findViewById<ImageView>(R.id.imageView9))
        }else {
            // A client sees the provider's picture only when it is non-null and non-empty.
            // Otherwise friendImg keeps its earlier value, and Glide shows the placeholder while
            // it is null.
            if (orderData.provider != null ) {
                if (orderData?.provider?.image!=null){
                    if(orderData?.provider?.image!=""){
                        friendImg =  if(orderData.provider.image !=null)orderData?.provider?.image else null
                    }
            }
            }
            findViewById<TextView>(R.id.trackTxt).text= resources.getString(R.string.track)

            Glide.with(applicationContext).setDefaultRequestOptions(requestOptions)
                .load(friendImg)

                .transform(CenterCrop(), RoundedCorners(100))
                .into(findViewById<ImageView>(R.id.imageView9))
            if (orderData.provider!=null){
                findViewById<TextView>(R.id.textView16).text = orderData.provider.name
            }else{
                findViewById<TextView>(R.id.textView16).visibility = View.GONE
            }
            findViewById<TextView>(R.id.textView18).visibility = View.VISIBLE
            findViewById<TextView>(R.id.textView17).visibility = View.VISIBLE
            // A client's toolbar is shown only once the order has left pending.
            if (orderData.status_slug != "pending") {

                findViewById<ConstraintLayout>(R.id.toolbar_).visibility =
                    View.VISIBLE
            }
        }

        findViewById<TextView>(R.id.orderStatus).text = Constants.getStatus(orderData.status_slug, applicationContext)

        findViewById<TextView>(R.id.orderStatus_).text = Constants.getStatus(orderData.status_slug, applicationContext)

        // The cancel button and the timer are reset before the when. Only the accepted branch
        // shows and starts them again, so leaving accepted stops the countdown.
        findViewById<ImageButton>(R.id.cancelOrderBtn_).visibility = View.GONE
        timer.cancel()

        when (orderData.status_slug) {
            "accepted" -> {
                // Accepted: the cancel button shows and the three-minute countdown starts, the
                // chat is shown, and image, text and send inputs are enabled.
                findViewById<ImageButton>(R.id.cancelOrderBtn_).visibility = View.VISIBLE
                timer.start()
                findViewById<Button>(R.id.readyToDeliverBtn).visibility = View.GONE
                findViewById<ConstraintLayout>(R.id.pendingLayout).visibility = View.GONE
                findViewById<ConstraintLayout>(R.id.chatLayout).visibility = View.VISIBLE
                findViewById<ConstraintLayout>(R.id.chatMsgLayout).visibility = View.VISIBLE

                findViewById<Button>(R.id.selectImgBtn).isEnabled = true
                findViewById<EditText>(R.id.msgTxt).isEnabled = true
                findViewById<Button>(R.id.sendBtn).isEnabled = true
                // The serving driver gets the received wording and the serving merchant gets the
                // prepared wording, but only when a bill exists; otherwise the action button keeps
                // its earlier text. Both then call checkLocation so that location reporting
                // begins.
                if (getSP()!!.getString(Constants.userType) == "driver") {
                    if(getSP()!!.getInt(Constants.userID)== orderData.user.id){
                        findViewById<ConstraintLayout>(R.id.mandoobToolbar_).visibility = View.GONE
                    }else {
                        findViewById<ConstraintLayout>(R.id.mandoobToolbar_).visibility = View.VISIBLE

                        if (orderData.bill != null ) {
                            findViewById<TextView>(R.id.mandoobActionTxt).text = getString(R.string.orderRecievedMsg)
                            findViewById<Button>(R.id.mandoobActionBtn).text = getString(R.string.orderRecieved)
                        }
                        // The client built here is connected in onStart. setup runs in onCreate,
                        // so the first build comes before the first onStart. A client built later,
                        // from an asynchronous redraw, is connected at the next onStart.
                        checkLocation()

                    }
                }else if (getSP()!!.getString(Constants.userType) == "merchant"){
                    if(getSP()!!.getInt(Constants.userID)== orderData.user.id){
                        findViewById<ConstraintLayout>(R.id.mandoobToolbar_).visibility = View.GONE
                    }else {
                        findViewById<ConstraintLayout>(R.id.mandoobToolbar_).visibility = View.VISIBLE

                        if (orderData.bill != null ) {
                            findViewById<TextView>(R.id.mandoobActionTxt).text = getString(R.string.orderPrepared_)
                            findViewById<Button>(R.id.mandoobActionBtn).text = getString(R.string.orderPrepared)
                        }
                        checkLocation()

                    }
                }else{
                    findViewById<ConstraintLayout>(R.id.mandoobToolbar_).visibility = View.GONE
                }
                findViewById<RelativeLayout>(R.id.trackLayout).visibility = View.VISIBLE
                findViewById<RelativeLayout>(R.id.callLayout).visibility = View.VISIBLE
                var cal = Calendar.getInstance()
                cal.timeZone = TimeZone.getTimeZone("UTC")
                // The fee above shows 0 when request is null. reloadOrderData is called only in
                // that case.
                if(orderData.request==null) {
                    reloadOrderData()
                }
            }
            "pending" -> {
                // Pending: the chat input row is hidden. The serving driver or merchant sees the
                // chat, the toolbar with the user's name and the ready-to-deliver button. The
                // owner and clients see the pending layout. Track and call stay hidden.
                findViewById<ImageButton>(R.id.cancelOrderBtn_).visibility = View.GONE
                findViewById<ConstraintLayout>(R.id.chatMsgLayout).visibility = View.GONE
                findViewById<ConstraintLayout>(R.id.mandoobToolbar_).visibility =
                    View.GONE
                if (getSP()!!.getString(Constants.userType) == "driver" ||
                    getSP()!!.getString(Constants.userType) == "merchant"
                    ){
                    findViewById<ConstraintLayout>(R.id.chatLayout).visibility = View.VISIBLE
                    findViewById<ConstraintLayout>(R.id.pendingLayout).visibility = View.GONE
                    findViewById<ConstraintLayout>(R.id.mandoobToolbar_).visibility =
                        View.GONE
                    findViewById<ConstraintLayout>(R.id.toolbar_).visibility =
                        View.GONE
                    if(getSP()!!.getInt(Constants.userID)== orderData.user.id){
                        findViewById<Button>(R.id.readyToDeliverBtn).visibility = View.GONE
                        findViewById<ConstraintLayout>(R.id.chatLayout).visibility = View.GONE
                        findViewById<ConstraintLayout>(R.id.pendingLayout).visibility = View.VISIBLE
                        findViewById<ConstraintLayout>(R.id.mandoobToolbar_).visibility = View.GONE
                    }else {
                        findViewById<Button>(R.id.readyToDeliverBtn).visibility = View.VISIBLE
                        findViewById<ConstraintLayout>(R.id.toolbar_).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.textView16).text = orderData.user.name
                    }
                }else {
                    findViewById<ConstraintLayout>(R.id.chatLayout).visibility = View.GONE
                    findViewById<Button>(R.id.readyToDeliverBtn).visibility = View.GONE

                    findViewById<ConstraintLayout>(R.id.pendingLayout).visibility = View.VISIBLE
                }
                findViewById<RelativeLayout>(R.id.trackLayout).visibility = View.GONE
                findViewById<RelativeLayout>(R.id.callLayout).visibility = View.GONE
                findViewById<ImageButton>(R.id.cancelOrderBtn_).visibility = View.GONE
            }
            "on_way" -> {
                // On the way: chat input is enabled. The serving party gets the arrived wording
                // when a bill exists, and track and call are shown.
                findViewById<ImageButton>(R.id.cancelOrderBtn_).visibility = View.GONE
                findViewById<Button>(R.id.readyToDeliverBtn).visibility = View.GONE
                findViewById<ConstraintLayout>(R.id.pendingLayout).visibility = View.GONE
                findViewById<ConstraintLayout>(R.id.chatLayout).visibility = View.VISIBLE
                findViewById<ConstraintLayout>(R.id.chatMsgLayout).visibility = View.VISIBLE
                findViewById<Button>(R.id.selectImgBtn).isEnabled = true
                findViewById<EditText>(R.id.msgTxt).isEnabled = true
                findViewById<Button>(R.id.sendBtn).isEnabled = true
                if (getSP()!!.getString(Constants.userType) == "driver" ||
                    getSP()!!.getString(Constants.userType) == "merchant") {
                    if(getSP()!!.getInt(Constants.userID)== orderData.user.id){
                        findViewById<ConstraintLayout>(R.id.mandoobToolbar_).visibility = View.GONE
                    }else {
                        findViewById<ConstraintLayout>(R.id.mandoobToolbar_).visibility = View.VISIBLE
                        if (orderData.bill != null ) {
                            findViewById<TextView>(R.id.mandoobActionTxt).text = getString(R.string.orderArrivedMsg)
                            findViewById<Button>(R.id.mandoobActionBtn).text = getString(R.string.orderArrived)
                        }
                    }
                }else{
                    findViewById<ConstraintLayout>(R.id.mandoobToolbar_).visibility = View.GONE
                }
                findViewById<RelativeLayout>(R.id.trackLayout).visibility = View.VISIBLE
                findViewById<RelativeLayout>(R.id.callLayout).visibility = View.VISIBLE
                findViewById<ImageButton>(R.id.cancelOrderBtn_).visibility = View.GONE
            }
            "received" ->{

                // Received: same layout as on the way, but the serving party is offered invoicing
                // when a bill exists. Tapping mandoobActionBtn in this status opens BillActivity.
                findViewById<ImageButton>(R.id.cancelOrderBtn_).visibility = View.GONE
                findViewById<Button>(R.id.readyToDeliverBtn).visibility = View.GONE
                findViewById<ConstraintLayout>(R.id.pendingLayout).visibility = View.GONE
                findViewById<ConstraintLayout>(R.id.chatLayout).visibility = View.VISIBLE
                findViewById<ConstraintLayout>(R.id.chatMsgLayout).visibility = View.VISIBLE
                findViewById<Button>(R.id.selectImgBtn).isEnabled = true
                findViewById<EditText>(R.id.msgTxt).isEnabled = true
                findViewById<Button>(R.id.sendBtn).isEnabled = true
                if (getSP()!!.getString(Constants.userType) == "driver" ||
                    getSP()!!.getString(Constants.userType) == "merchant") {
                    if(getSP()!!.getInt(Constants.userID)== orderData.user.id){
                        findViewById<ConstraintLayout>(R.id.mandoobToolbar_).visibility = View.GONE
                    }else {
                        findViewById<ConstraintLayout>(R.id.mandoobToolbar_).visibility = View.VISIBLE
                        if (orderData.bill != null ) {
                            findViewById<TextView>(R.id.mandoobActionTxt).text = getString(R.string.issue_an_invoice_to_the_customer)
                            findViewById<Button>(R.id.mandoobActionBtn).text = getString(R.string.issue_invoice)
                        }
                    }
                }else{
                    findViewById<ConstraintLayout>(R.id.mandoobToolbar_).visibility = View.GONE
                }
                findViewById<RelativeLayout>(R.id.trackLayout).visibility = View.VISIBLE
                findViewById<RelativeLayout>(R.id.callLayout).visibility = View.VISIBLE
                findViewById<ImageButton>(R.id.cancelOrderBtn_).visibility = View.GONE
            }
            "arrived" ->{
                // Arrived: the serving party gets the delivered action without a bill check.
                // Anyone who is neither driver nor merchant gets a toast and the default
                // notification sound.
                findViewById<ImageButton>(R.id.cancelOrderBtn_).visibility = View.GONE
                findViewById<Button>(R.id.readyToDeliverBtn).visibility = View.GONE
                findViewById<ConstraintLayout>(R.id.pendingLayout).visibility = View.GONE
                findViewById<ConstraintLayout>(R.id.chatLayout).visibility = View.VISIBLE
                findViewById<ConstraintLayout>(R.id.chatMsgLayout).visibility = View.VISIBLE
                findViewById<Button>(R.id.selectImgBtn).isEnabled = true
                findViewById<EditText>(R.id.msgTxt).isEnabled = true
                findViewById<Button>(R.id.sendBtn).isEnabled = true
                if (getSP()!!.getString(Constants.userType) == "driver" ||
                    getSP()!!.getString(Constants.userType) == "merchant"){
                    if(getSP()!!.getInt(Constants.userID)== orderData.user.id){
                        findViewById<ConstraintLayout>(R.id.mandoobToolbar_).visibility = View.GONE
                    }else {
                        findViewById<ConstraintLayout>(R.id.mandoobToolbar_).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.mandoobActionTxt).text = getString(R.string.orderDeliveredMsg)
                        findViewById<Button>(R.id.mandoobActionBtn).text = getString(R.string.orderDelivered)
                    }
                }else{
                    findViewById<ConstraintLayout>(R.id.mandoobToolbar_).visibility = View.GONE
                    Toast.makeText(applicationContext,getString(R.string.congrats_),Toast.LENGTH_LONG).show()

                    try {
                        val notification: Uri? =
                            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                        val ringtone: Ringtone? = RingtoneManager.getRingtone(applicationContext, notification)
                        if (ringtone != null) {
                            // 1f is the top of Ringtone's 0 to 1 volume range. The sound plays on
                            // every redraw that finds the arrived status.
                            val vol = 1f
                            ringtone.volume = vol
                            ringtone.play()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                findViewById<RelativeLayout>(R.id.trackLayout).visibility = View.VISIBLE
                findViewById<RelativeLayout>(R.id.callLayout).visibility = View.VISIBLE
                findViewById<ImageButton>(R.id.cancelOrderBtn_).visibility = View.GONE
            }
            "delivered" -> {
                // Delivered: all chat inputs are disabled and the serving toolbar is hidden. The
                // owner driver or merchant, and every non-driver, non-merchant user, get the
                // congratulation toast, the rating check, and ids saved for later screens.
                findViewById<ImageButton>(R.id.cancelOrderBtn_).visibility = View.GONE
                findViewById<ImageButton>(R.id.cancelOrderBtn_).visibility = View.GONE
                findViewById<ConstraintLayout>(R.id.pendingLayout).visibility = View.GONE
                findViewById<ConstraintLayout>(R.id.chatLayout).visibility = View.VISIBLE
                findViewById<ConstraintLayout>(R.id.chatMsgLayout).visibility = View.VISIBLE
                findViewById<Button>(R.id.readyToDeliverBtn).visibility = View.GONE
                findViewById<EditText>(R.id.msgTxt).isEnabled = false
                findViewById<Button>(R.id.sendBtn).isEnabled = false
                findViewById<Button>(R.id.selectImgBtn).isEnabled = false
                if (getSP()!!.getString(Constants.userType) == "driver" ||
                    getSP()!!.getString(Constants.userType) == "merchant") {
                    findViewById<ConstraintLayout>(R.id.mandoobToolbar_).visibility = View.GONE
                    if(getSP()!!.getInt(Constants.userID)== orderData.user.id){
                        Toast.makeText(applicationContext,getString(R.string.congrats),Toast.LENGTH_LONG).show()
                        checkRate()
                        if(orderData.provider!=null){


                            // If getSP() is null, a new MyPreferenceManager is set first. Both
                            // branches then write the same mandoobID, clientID and picture keys.
                            if(getSP()!=null){
                                getSP()!!.putInt(Constants.mandoobID,orderData.provider.id)
                                getSP()!!.putInt(Constants.clientID,orderData.user.id)
                                if(orderData.provider?.image!=null) {
                                    // The owner branch saves the provider's picture only when it
                                    // is non-empty; the client branch below saves any non-null
                                    // value, empty included.
                                    if (orderData.provider.image.length > 0) {
                                        getSP()!!.putString(Constants.mandoobImageUrl,orderData.provider.image)
                                    }
                                }
                            }else{
                                setSP(MyPreferenceManager(applicationContext))
                                getSP()!!.putInt(Constants.mandoobID,orderData.provider.id)
                                getSP()!!.putInt(Constants.clientID,orderData.user.id)
                                if(orderData.provider?.image!=null) {
                                    if (orderData.provider.image.length > 0) {
                                        getSP()!!.putString(Constants.mandoobImageUrl,orderData.provider.image)
                                    }
                                }
                            }
                        }
                        // orderID is saved even when the order has no provider.
                        getSP()!!.putInt(Constants.orderID,orderData.id)
                    }
                }else {
                    Toast.makeText(applicationContext,getString(R.string.congrats),Toast.LENGTH_LONG).show()
                    checkRate()

                    if(getSP()!=null){
                        if(orderData.provider!=null){
                            getSP()!!.putInt(Constants.mandoobID,orderData.provider.id)
                            if(orderData.provider?.image!=null) {
                                getSP()!!.putString(Constants.mandoobImageUrl,orderData.provider.image)
                            }
                        }
                    }else{
                        setSP(MyPreferenceManager(applicationContext))
                        if(orderData.provider!=null){
                            getSP()!!.putInt(Constants.mandoobID,orderData.provider.id)
                            if(orderData.provider?.image!=null) {
                                getSP()!!.putString(Constants.mandoobImageUrl,orderData.provider.image)
                            }
                        }
                    }
                    getSP()!!.putInt(Constants.orderID,orderData.id)
                }
                findViewById<RelativeLayout>(R.id.trackLayout).visibility = View.GONE
                findViewById<RelativeLayout>(R.id.callLayout).visibility = View.GONE
            }
            "canceled" -> {
                // Canceled: the history stays visible, but the input row, toolbars, track and call
                // are hidden, and the cancel button stays gone.
                findViewById<ImageButton>(R.id.cancelOrderBtn_).visibility = View.GONE
                findViewById<ConstraintLayout>(R.id.chatLayout).visibility = View.VISIBLE
                findViewById<ConstraintLayout>(R.id.pendingLayout).visibility = View.GONE
                findViewById<ConstraintLayout>(R.id.chatMsgLayout).visibility = View.GONE
                findViewById<Button>(R.id.readyToDeliverBtn).visibility = View.GONE
                findViewById<ConstraintLayout>(R.id.toolbar_).visibility = View.GONE
                if(getSP()!!.getString(Constants.userType)=="driver" ||
                    getSP()!!.getString(Constants.userType)=="merchant"){
                    findViewById<ConstraintLayout>(R.id.mandoobToolbar_).visibility = View.GONE
                }
                findViewById<RelativeLayout>(R.id.trackLayout).visibility = View.GONE
                findViewById<RelativeLayout>(R.id.callLayout).visibility = View.GONE
                findViewById<ImageButton>(R.id.cancelOrderBtn_).visibility = View.GONE
                findViewById<ConstraintLayout>(R.id.toolbar_).visibility = View.GONE

            }
            else -> {
                // Statuses not listed, such as send or waiting, leave the views as they were set
                // before the when.
                getString(R.string.pending)
            }
        }
        // Recomputed on every redraw, because the bill and the paid flag may have changed along
        // with the status.
        getPaymentView()
    }

    /**
     * Detaches the chat listener, disposes the latest subscription, removes all three observers
     * and stops the countdown.
     */
    public override fun onDestroy() {
        super.onDestroy()
        if (chatListener != null) {
            database!!.removeEventListener(chatListener!!)
            chatListener = null
        }

        if(disposable != null) {
            disposable!!.dispose()
        }
        NotificationCenter().removeObserver(this,newChatMessage)
        NotificationCenter().removeObserver(this,newOrderOffer)
        NotificationCenter().removeObserver(this,closeChatActivity)
        timer.cancel()
    }

    /**
     * Builds a client with this activity as its callbacks and shows the settings dialog when both
     * location providers are off.
     */
    private fun checkLocation() {
        mGoogleApiClient =
            GoogleApiClient.Builder(applicationContext).addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).addApi(LocationServices.API).build()

        mLocationManager = getSystemService(LOCATION_SERVICE) as LocationManager
        checkLocationEnabled()
    }

    /**
     * Shows the alert when both providers are off and returns the state as read a second time.
     */
    private fun checkLocationEnabled(): Boolean {
        if (!isLocationEnabled()) showAlert()
        return isLocationEnabled()
    }

    /**
     * The positive button opens location settings; if that start throws, it starts again with
     * FLAG_ACTIVITY_NEW_TASK. The negative button only closes the dialog. Any error while building
     * or showing the dialog is ignored.
     */
    private fun showAlert() {
        try {
            val dialog: AlertDialog.Builder =
                AlertDialog.Builder(this@OrderChatActivity)
                    .setTitle(getString(R.string.enableLocation))
                    .setMessage(getString(R.string.locationSettings))
                    .setPositiveButton(getString(R.string.locationSetting),
                        DialogInterface.OnClickListener { _, _ ->
                            try {
                                val myIntent: Intent =
                                    Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                                startActivity(myIntent)
                            } catch (e: Exception) {
                                val myIntent: Intent =
                                    Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                                myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                startActivity(myIntent)
                            }
                        })
                    .setNegativeButton(getString(R.string.Cancel),
                        DialogInterface.OnClickListener { _, _ -> })
            dialog.show()
        } catch (e: Exception) {
        }
    }

    /**
     * Fetches the order by id. Success replaces orderData and redraws. The error callback
     * subscribes again right away, with no delay, so requests repeat until one succeeds. Each
     * attempt overwrites disposable.
     */
    private fun reloadOrderData() {
        disposable = client.getOrder(orderData.id)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ fetchedOrder ->
                if(this != null) {
                    orderData = fetchedOrder
                    orderStatus()
                }
            }) { this.reloadOrderData() }
    }

    /**
     * Reads ordersRate/<userID> once. Any entry whose rate is the empty string shows the rating
     * layout and sets orderID.
     */
    private fun checkRate() {
        val db = FirebaseDatabase.getInstance().reference.child("ordersRate")
        db.child(getSP()!!.getInt(Constants.userID).toString())
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    if (dataSnapshot.childrenCount > 0) {
                        // The ratings arrive either as a list or as a map keyed by order id
                        if (dataSnapshot.value is List<*>) {
                            for (c in dataSnapshot.value as List<Any?>) {
                                if (c != null) {
                                    // Firebase fills missing list indices with null, and these are
                                    // skipped. The order id comes from the entry's orderid field,
                                    // which Firebase returns as Long.
                                    val snap = c as HashMap<String, Any>
                                    if (snap["rate"] != null) {
                                        if (snap["rate"] as String == "") {
                                            val rateLayout = findViewById<RelativeLayout>(R.id.rateLayout)
                                            rateLayout.visibility = View.VISIBLE
                                            orderID = (snap["orderid"] as Long).toInt()
                                        }
                                    }
                                }
                            }
                        } else if (dataSnapshot.value is HashMap<*, *>) {
                            for (c in (dataSnapshot.value as HashMap<Any, Any>)) {
                                val snap = c.value as HashMap<String, Any>
                                if (snap["rate"] != null) {
                                    if (snap["rate"] as String == "") {
                                        try {
                                            // The key is parsed as a String first and cast to Long
                                            // if that fails. If both fail, orderID keeps its old
                                            // value but the rating layout is still shown.
                                            orderID = (c.key as String).toInt()
                                        }catch (e:Exception){
                                            try {
                                                orderID = (c.key as Long).toInt()
                                            }catch (e2:Exception){

                                            }
                                        }
                                        val rateLayout = findViewById<RelativeLayout>(R.id.rateLayout)
                                        rateLayout.visibility = View.VISIBLE
                                    }
                                }
                            }
                        }
                    }
                }

                override fun onCancelled(databaseError: DatabaseError) {

                }
            })
    }

    /**
     * Called from setup, from both receivers and from onResume; attaching again is prevented by
     * the chatListener guard.
     */
    private fun getOrderChat() {
        listenForNewMessages()
    }

    @SuppressLint("SetTextI18n")
    fun listenForNewMessages() {
        // Listens at chat/<order user id>/<order id>/msgs, the same path the send and upload code
        // writes to.
        if (chatListener == null) {
            chatListener = ChatChildEventListener(this)
            database!!.child("chat")
                .child(orderData.user.id.toString())
                .child(orderData.id.toString()).child("msgs")
                .addChildEventListener(chatListener!!)
        }
    }

    /**
     * Sends four socket messages as the signed-in user to the provider: one with no text or image,
     * a pickup map image, a delivery map image, and a welcome text naming the provider. It needs
     * orderData.provider to be non-null.
     */
    @Throws(JSONException::class)
    private fun addMessages() {
        val providerID = if (getSP()!!.getString(Constants.userType) == "driver" || getSP()!!.getString(Constants.userType) == "merchant") orderData.user.id else if(getSP()!!.getString(Constants.userType) == "client") orderData.provider.id else 0
        // The map language is "ar" when the locale language contains "ar", and "en" otherwise.
        val lang: String = if(LocaleHelper.getLanguage(applicationContext)!!.contains("ar")) "ar" else "en"

        var msg: String? = null
        SocketService.sendNewMsg(getSP()!!.getInt(Constants.userID), orderData.provider.id, "", msg, orderData.id)

        // The pickup image uses the client coordinates and the delivery image below uses the
        // delivering coordinates, each with one blue marker.
        var imgUrl = "https://maps.googleapis.com/maps/api/staticmap?size=600x400&language=$lang&markers=color:blue|" + orderData.client_lat + ',' + orderData.client_lng + "&key=YOUR_GOOGLE_MAPS_API_KEY"
        SocketService.sendNewMsg(getSP()!!.getInt(Constants.userID), orderData.provider.id, getString(R.string.pickup_location), imgUrl, orderData.id)

        imgUrl = "https://maps.googleapis.com/maps/api/staticmap?size=600x400&language=$lang&markers=color:blue|" + orderData.delivering_lat + ',' + orderData.delivering_lng + "&key=YOUR_GOOGLE_MAPS_API_KEY"
        SocketService.sendNewMsg(getSP()!!.getInt(Constants.userID), orderData.provider.id, getString(R.string.delivery_location), imgUrl, orderData.id)

        msg = getString(R.string.welcomeMsg, orderData.provider.name)
        SocketService.sendNewMsg(getSP()!!.getInt(Constants.userID), orderData.provider.id, msg, null, orderData.id)
    }

    // Builds the chat list from the order (note plus, for drivers and merchants, the pickup and
    // delivery location entries), then attaches the adapter with its click handling.
    private fun internalMessages() {
        // The first entry is the order note, shown as a message from the order's user with no
        // image and zero coordinates.
        chatMessagesList.add(
            Message(
                0,
                date = orderData.created_at,
                image = "",
                latitude = 0.0,
                longitude = 0.0,
                message = orderData.order_note,
                user = User__(
                    balance = orderData.user.balance,
                    id = orderData.user.id,
                    image = orderData.user.image,
                    name = orderData.user.name,
                    phone = orderData.user.phone,
                    rate = orderData.user.rate
                )
            )
        )

        // Drivers and merchants get two more entries marked "Tam_" and "Tam". Both store the
        // client coordinates. The click handler sends "Tam_" to pickup navigation and "Tam" to
        // delivery navigation, which uses the delivering coordinates.
        if (sp!!.getString(Constants.userType) == "driver" || sp!!.getString(Constants.userType) == "merchant") {
            chatMessagesList.add(
                Message(
                    0,
                    date = orderData.created_at,
                    image = "Tam_",
                    latitude = orderData.client_lat,
                    longitude = orderData.client_lng,
                    message = "Tam_",
                    user = User__(
                        balance = orderData.user.balance,
                        id = orderData.user.id,
                        image = orderData.user.image,
                        name = orderData.user.name,
                        phone = orderData.user.phone,
                        rate = orderData.user.rate
                    )
                )
            )

            chatMessagesList.add(
                Message(
                    0,
                    date = orderData.created_at,
                    image = "Tam",
                    latitude = orderData.client_lat,
                    longitude = orderData.client_lng,
                    message = "Tam",
                    user = User__(
                        balance = orderData.user.balance,
                        id = orderData.user.id,
                        image = orderData.user.image,
                        name = orderData.user.name,
                        phone = orderData.user.phone,
                        rate = orderData.user.rate
                    )
                )
            )
        }

        chatAdapter = ChatAdapter(chatMessagesList, applicationContext, orderData, object : ChatAdapter.ChatAdapterClickListener {
            override fun onBtnClick(position: Int) {
                // Runs only when the list is non-empty and the tapped entry has an image; the
                // text-only note entry therefore does nothing.
                if (chatMessagesList.size > 0 && chatMessagesList[position].image != null) {
                    // && binds tighter than ||. So this branch runs for a static-map image with
                    // the English pickup label, or for either Arabic label, or for "Tam_",
                    // whatever the image holds.
                    if (chatMessagesList[position].image!!.contains("https://maps.googleapis.com/maps/api/staticmap") && chatMessagesList[position].message == "Pickup Location" || chatMessagesList[position].message == "موقع العميل" || chatMessagesList[position].message == "موقع الاستلام" || chatMessagesList[position].message == "Tam_") {
                        when {
                            isGoogleMapsInstalled() -> {
                                val gmmIntentUri = Uri.parse("google.navigation:q=${orderData.client_lat},${orderData.client_lng}&mode=d")
                                val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
                                mapIntent.setPackage("com.google.android.apps.maps")
                                startActivity(mapIntent)
                            }
                        }
                    } else if (chatMessagesList[position].image!!.contains("https://maps.googleapis.com/maps/api/staticmap") && (chatMessagesList[position].message == "Delivery Location" || chatMessagesList[position].message == "موقع التسليم" || chatMessagesList[position].message!!.contains("تحديد") || chatMessagesList[position].message == "Tam")) {
                        // The delivery branch needs a static-map image together with the English
                        // delivery label, an Arabic label, a message containing the given Arabic
                        // word, or "Tam".
                        when {
                            isGoogleMapsInstalled() -> {
                                val gmmIntentUri = Uri.parse("google.navigation:q=${orderData.delivering_lat},${orderData.delivering_lng}&mode=d")
                                val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
                                mapIntent.setPackage("com.google.android.apps.maps")
                                startActivity(mapIntent)
                            }
                        }
                    } else {
                        // Other images open full-screen: sharp in fullImg, and blurred with radius
                        // 50 behind it in fullImgBlur.
                        Glide.with(applicationContext)
                            .setDefaultRequestOptions(requestOptions)
                            .load(chatMessagesList[position].image)
                            .into(findViewById<ImageView>(R.id.fullImg))
                        Glide.with(applicationContext)
                            .setDefaultRequestOptions(requestOptions)
                            .load(chatMessagesList[position].image)
                            .transform(CenterCrop(), BlurTransformation(50))
                            .into(findViewById<ImageView>(R.id.fullImgBlur))
                        val fullScreenLayout = findViewById<ConstraintLayout>(R.id.fullScreenLayout)
                        fullScreenLayout.visibility = View.VISIBLE
                    }
                }
            }
        })

        findViewById<RecyclerView>(R.id.chatRecyclerView).adapter = chatAdapter
    }

    /**
     * Puts two listeners on orders/<order id>: a child listener that reacts to changed children
     * holding a status key, and a value listener that reads the status child on every change.
     */
    private fun listenToDataBaseChanges(){

        FirebaseDatabase.getInstance().reference.child("orders").child("${orderData.id}").addChildEventListener(object : ChildEventListener {


            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
                if(dataSnapshot.hasChild("status")) {
                    // An accepted or on_progress value starts a fresh local list, attaches the
                    // chat listener and disables typing. orderStatus, called at the end, enables
                    // input again for accepted.
                    if (("${dataSnapshot.value}" == "accepted") || ("${dataSnapshot.value}" == "on_progress")) {
                        chatMessagesList = ArrayList()
                        listenForNewMessages()
                        findViewById<EditText>(R.id.msgTxt).isEnabled = false
                        // Refetches the order when no bill is known yet, so that the invoice
                        // wording can appear.
                        if (orderData.bill == null)
                            reloadOrderData()
                    }
                    orderData.status_slug = "${dataSnapshot.value}"
                    orderStatus()
                }
            }

            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {}

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {}

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {}

            override fun onCancelled(databaseError: DatabaseError) {}


        })
        FirebaseDatabase.getInstance().reference.child("orders").child("${orderData.id}").addValueEventListener(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                if(dataSnapshot.hasChild("status")) {
                    // The value listener fires once with the current data and again on each
                    // change. An accepted status attaches the chat, refetches the order and
                    // redraws.
                    if("${dataSnapshot.child("status").value}" == "accepted") {

                        orderData.status_slug = "${dataSnapshot.child("status").value}"

                        if (("${dataSnapshot.child("status").value}" == "on_progress") ||
                            ("${dataSnapshot.child("status").value}" == "accepted")
                        ) {
                            listenForNewMessages()
                            findViewById<EditText>(R.id.msgTxt).isEnabled = false
                            reloadOrderData()
                            orderData.status_slug = "${dataSnapshot.child("status").value}"
                            orderStatus()

                        }

                        if (orderData.bill == null)
                            reloadOrderData()

                        if (orderData.status_slug != "send" && orderData.status_slug != "waiting" && orderData.status_slug != "pending") {
                            orderStatus()
                        }
                    }

                    // A pending status from the database is never copied, so a local non-pending
                    // status is not rolled back. Example: "on_way" is copied and redrawn, while
                    // "pending" leaves the local status as it was.
                    if("${dataSnapshot.child("status").value}" != "pending") {
                        orderData.status_slug = "${dataSnapshot.child("status").value}"
                    }


                    if(orderData.status_slug != "pending") {
                        orderStatus()
                    }

                }
            }

            override fun onCancelled(error: DatabaseError) {

            }
        })

        // Loads the store image again now that the listeners are in place.
        RealTimeDataBase.getOrderData(this.applicationContext,orderData.id, findViewById<ImageView>(R.id.storeImg))
        RealTimeDataBase.getOrderData(this.applicationContext,orderData.id, findViewById<ImageView>(R.id.storeImg))

    }

    /**
     * Decodes the bitmap for the server post and reads the typed text right away. Then it stores
     * the file, waits for its download URL, writes the chat entry (img, optional msg, created,
     * sender, to) and posts the JPEG bytes as the "image" part named chatImage with the text.
     * Without a provider, sender and to stay 0.
     */
    private fun uploadImage(fileUri: Uri)
    {
        val bitmap = BitmapFactory.decodeStream(contentResolver.openInputStream(fileUri))
        val upload: HashMap<String, Any?> = HashMap()
        val msgText: String = findViewById<EditText>(R.id.msgTxt).text.toString()

        // A URI with no last path segment gives a null reference, so nothing is uploaded and no
        // message is written.
        val ref = fileUri.lastPathSegment?.let { storageRef!!.child(it) }
        // A failed upload is retried with the same file
        ref?.putFile(fileUri)?.addOnFailureListener {
            uploadImage(fileUri)
        }?.addOnSuccessListener { snapshot ->
            // The message is written once the stored file's URL is known.
            snapshot.storage.downloadUrl.addOnSuccessListener { url ->
                upload["img"] = url.toString()


            if (msgText.isNotEmpty()) {
                upload["msg"] = msgText
            }

            var from = 0
            var to = 0
            // Drivers and merchants send to the order's user; other users send to its provider
            if(orderData.provider != null) {
                if (getSP()!!.getString(Constants.userType) == "driver" || getSP()!!.getString(Constants.userType) == "merchant") {
                    from = getSP()!!.getInt(Constants.userID)
                    to = orderData.user.id
                } else {
                    from = orderData.user.id
                    to = orderData.provider.id
                }
            }
            upload["created"] = Date().asString_()
            upload["sender"] = from
            upload["to"] = to

            RealTimeDataBase.createNewMsg(orderData.user.id,orderData.id,upload)



            val imageType = MediaType.parse("image/*")
            val body: RequestBody = RequestBody.create(imageType, Constants.bitmapToJpegBytes(bitmap))
            val img: MultipartBody.Part = MultipartBody.Part.createFormData("image", "chatImage", body)
            val msgRequest: RequestBody = RequestBody.create(MediaType.parse("text/plain"), msgText)
            Constants.addNewMessage(applicationContext, orderData.id, msgRequest, img)
            }
        }


    }

    /**
     * Request codes: 111 is the image picker, 1100 is the bill screen and 1000 is the payment
     * screen.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if(requestCode == 111 && resultCode == RESULT_OK){

            // The upload starts first. A PNG copy is then written to cacheDir/imgFile.png, and
            // only FileNotFoundException is caught on that path.
            val fileUri = data!!.data
            uploadImage(fileUri!!)

            try {
                val bitmap = BitmapFactory.decodeStream(contentResolver.openInputStream(fileUri))

                imgFile = File(applicationContext.cacheDir, "imgFile" + ".png")
                imgFile!!.createNewFile()

                val bos = ByteArrayOutputStream()
                bitmap.compress(Bitmap.CompressFormat.PNG, 80 /*ignored for PNG*/, bos)
                val bitmapdata = bos.toByteArray()

                val fos = FileOutputStream(imgFile)
                fos.write(bitmapdata)
                fos.flush()
                fos.close()
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            }

        }
        // The bill result moves the order to on_way and replaces orderData with the returned
        // order. changeOrderStatus sets the status later, on whatever orderData holds when its
        // callback runs, which is this returned object.
        if(requestCode == 1100 && resultCode == RESULT_OK){
            changeOrderStatus("on_way")
            orderData = data!!.getSerializableExtra("orderData") as OrderData
            orderStatus()
            // vat is a fraction of the delivery cost only. Example: vat_tax "15" gives 0.15; with
            // purchases 100 and delivery 20, tax is 3.0 and the total is 123.0. The text receives
            // the fraction 0.15, not 15.
            val vat = (if (Constants.aboutData != null) Constants.aboutData!!.vat_tax.toDouble() else 0.0)/100.0
            val tax = orderData.bill.delivery_cost * vat
            val txt = this.getString(
                R.string.issueInvoice,
                orderData.bill.total_order_cost,
                orderData.bill.delivery_cost,
                vat,
                orderData.bill.total_order_cost + orderData.bill.delivery_cost + tax
            )
            // The receiver follows the send-button rule: the owner driver or merchant writes to
            // the provider, the serving party writes to the user, and a client writes to the
            // provider.
            val to: Int? =
                if (SP!!.getString(Constants.userType) == "driver" || SP!!.getString(Constants.userType) == "merchant"){
                    if (SP!!.getInt(Constants.userID) == orderData.user.id){
                        orderData.provider.id
                    }else{
                        orderData.user.id
                    }
                }
                else{
                    orderData.provider.id
                }
            // Besides the text, the entry carries the tax, purchases, delivery fee and total
            // figures, taken from the bill.
            val chatMsg: HashMap<String, Any> = hashMapOf(
                "created" to Date().asString_(),
                "msg" to txt,
                "to" to to!!,
                "sender" to SP!!.getInt(Constants.userID),
                "tax" to tax,
                "purchases" to orderData.bill.total_order_cost,
                "deliveryFees" to orderData.bill.delivery_cost,
                "total" to orderData.bill.total_order_cost + orderData.bill.delivery_cost + tax
            )
            // With a non-empty bill image, the chat entry and the multipart post are made only
            // after Glide has loaded the bitmap. If the load fails, CustomTarget's default
            // onLoadFailed does nothing and no message is sent. A null or empty image sends a
            // text-only message.
            if (orderData.bill.image != null){
                if (orderData.bill.image != ""){
                    try {
                        Glide
                            .with(applicationContext)
                            .asBitmap()
                            .load(orderData.bill.image)
                            .into(object : CustomTarget<Bitmap>() {
                                override fun onResourceReady(
                                    resource: Bitmap,
                                    transition: Transition<in Bitmap>?
                                ) {
                                    chatMsg["img"] = orderData.bill.image!!
                                    RealTimeDataBase.createNewMsg(orderData.user.id, orderData.id, chatMsg)
                                    val fileBody = RequestBody.create(MediaType.parse("image/*"), Constants.bitmapToJpegBytes(resource))

                                    val filePart = MultipartBody.Part.createFormData("image", "billImage", fileBody)

                                    val messageBody = RequestBody.create(MediaType.parse("text/plain"), txt)

                                    Constants.addNewMessage(applicationContext, orderData.id, messageBody, filePart)
                                }

                                override fun onLoadCleared(placeholder: Drawable?) {

                                }

                            })
                    }catch (e: Exception){
                        FirebaseCrashlytics.getInstance().recordException(e)
                    }
                }else{
                    RealTimeDataBase.createNewMsg(orderData.user.id, orderData.id, chatMsg)
                    val messageBody = RequestBody.create(MediaType.parse("text/plain"), txt)
                    Constants.addNewMessage(applicationContext, orderData.id, messageBody, null)
                }
            }else{
                RealTimeDataBase.createNewMsg(orderData.user.id, orderData.id, chatMsg)
                val messageBody = RequestBody.create(MediaType.parse("text/plain"), txt)
                Constants.addNewMessage(applicationContext, orderData.id, messageBody, null)
            }
        }
        if (resultCode == RESULT_OK && requestCode == 1000){
            // Counts as paid only when the response code is "100" and the result is "Approved".
            // getPaymentView then hides the panel, because paid is now true.
            if (data!!.getStringExtra("pt_response_code") == "100" && data.getStringExtra("pt_result") == "Approved"){
                orderData.paid = true
                Constants.orderPaid(applicationContext, orderData.id)
                getPaymentView()
                Log.e("Tag", data.getStringExtra("pt_response_code"))
                Log.e("Tag", data.getStringExtra("pt_transaction_id"))
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Only the first grant result is checked; a grant re-runs checkLocation.
        if (requestCode == PERMISSION_ID) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                checkLocation();
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // These two observers live only from onResume to onPause; closeChatActivity stays
        // registered until onDestroy.
        NotificationCenter().addObserver(this,NotificationType.newChatMessage,newChatMessage)
        NotificationCenter().addObserver(this,NotificationType.newOffer,newOrderOffer)

        // Reads once the offer this user made on this order, if any. A pending offer by this user
        // for this order hides linearLayoout and the ready-to-deliver button. Any other status
        // hides only the button.
        FirebaseDatabase.getInstance().reference.child("orderOffers").child(orderData.user.id.toString()).child(orderData.id.toString()).child(
            SP!!.getInt(Constants.userID).toString()
        ).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                if (dataSnapshot.childrenCount > 0){
                    // The entry has to hold orderid and mandoobID as numbers, which Firebase
                    // returns as Long. A missing status counts as the empty string.
                    val value = dataSnapshot.value as HashMap<*, *>
                    val orderid = (value["orderid"] as Long).toInt()
                    val status: String = if (value["status"] != null) value["status"] as String else ""
                    val mandoobID = (value["mandoobID"] as Long).toInt()
                    if (status == "pending"){
                        if (orderid == orderData.id && mandoobID == SP!!.getInt(Constants.userID)){
                            findViewById<LinearLayout>(R.id.linearLayoout).visibility = View.GONE
                            findViewById<Button>(R.id.readyToDeliverBtn).visibility = View.GONE
                        }
                    }else{
                        findViewById<Button>(R.id.readyToDeliverBtn).visibility = View.GONE
                    }
                }
            }

            override fun onCancelled(databaseError: DatabaseError) {

            }
        })

        // A one-shot flag: it is cleared first so the next resume does not close the screen again.
        // Otherwise a non-pending order makes sure the chat listener is attached.
        if (Constants.dismissChatFromAddOffer){
            Constants.dismissChatFromAddOffer= false
            finish()
        }else{
            if (orderData.status_slug != "pending"){
                getOrderChat()
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // closeChatActivity is left registered while paused, so a close request still recreates
        // the screen.
        NotificationCenter().removeObserver(this,newChatMessage)
        NotificationCenter().removeObserver(this,newOrderOffer)
    }

    /**
     * Without fine or coarse location permission it returns at once. A disconnected client is
     * connected, and onConnected comes back here. A connected client requests high-accuracy
     * updates to this activity.
     */
    protected fun startLocationUpdates() {
        mLocationRequest = LocationRequest.create()
            .setPriority(
                LocationRequest.PRIORITY_HIGH_ACCURACY
            )
            .setInterval(UPDATE_INTERVAL)
            .setFastestInterval(FASTEST_INTERVAL)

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

    /**
     * After the permission check, this starts updates, reads the last known location and, if there
     * is one, stores it. For users whose type is not client, it writes lat, lng and created to
     * Firestore for this order.
     */
    override fun onConnected(connectionHint: Bundle?) {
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


            try {
                val locationList = mutableListOf<Double>(currentLatLng!!.latitude, currentLatLng!!.longitude)

                val location = hashMapOf<String,Any>(
                    Pair("lat", currentLatLng!!.latitude),
                    Pair("lng", currentLatLng!!.longitude),
                    Pair("created", Date().asString_())
                )

                // Only users whose type is not client report a position for the order.
                if(sp!!.getString(Constants.userType) != "client"){
                    FirestoreDataBase.addOrderLocation(orderData.id, location)
                }

            }catch (_:Exception){}







        }
    }

    /**
     * The client is reconnected right away after a suspension; a failed connection below is only
     * printed.
     */
    override fun onConnectionSuspended(cause: Int) {
        println("Connection Suspended")
        mGoogleApiClient!!.connect()
    }

    override fun onConnectionFailed(result: ConnectionResult) {
        println("Connection failed. Error: " + result.errorCode)
    }

    /**
     * Every update replaces currentLatLng and, for non-client users, adds a Firestore location
     * entry. At the 2,000 ms fastest interval that can be 30 writes a minute.
     */
    override fun onLocationChanged(location: Location) {
        location.latitude.toString()
        location.longitude.toString()
        currentLatLng =
            LatLng(location.latitude, location.longitude)
             val locationList = mutableListOf<Double>(currentLatLng!!.latitude, currentLatLng!!.longitude)
        if (sp!!.getString(Constants.userType) != "client")
            FirestoreDataBase.addOrderLocation(orderData.id, hashMapOf("lat" to location.latitude, "lng" to location.longitude, "created" to Date().asString_()))
    }

    /**
     * Connects a client that checkLocation has already built; the connection then leads to
     * onConnected and a fresh location request.
     */
    override fun onStart() {
        super.onStart()

        if (mGoogleApiClient != null) {
            mGoogleApiClient!!.connect()
        }
    }

    override fun onStop() {
        super.onStop()
        // Disconnects only a connected client; onStart connects it again on return.
        if (mGoogleApiClient != null) {
            if (mGoogleApiClient!!.isConnected) {
                mGoogleApiClient!!.disconnect()
            }
        }
    }

    /**
     * A member extension, so it can only be called inside this class. SNAP_TO_START brings the
     * item to the top edge, and nothing happens when the list has no layout manager.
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

    /**
     * Needs an attached adapter and a LinearLayoutManager. It jumps to the last item at offset 0,
     * then after layout aligns that item's bottom with the list's bottom. Example: an 800 px list
     * and a 200 px item give an offset of 600.
     */
    private fun scrollToBottom(recyclerView: RecyclerView) {
        val layoutManager = recyclerView.layoutManager as LinearLayoutManager
        val lastPosition = recyclerView.adapter!!.itemCount - 1
        layoutManager.scrollToPositionWithOffset(lastPosition, 0)
        recyclerView.post {
            // After layout, align the bottom of the last item with the bottom of the list
            val target = layoutManager.findViewByPosition(lastPosition)
            if (target != null) {
                val offset = recyclerView.measuredHeight - target.measuredHeight
                layoutManager.scrollToPositionWithOffset(lastPosition, offset)
            }
        }
    }

    /**
     * The panel shows only for a client whose order is not cash on delivery and not yet paid. The
     * total is each product's price added once, plus VAT on the delivery cost, plus the delivery
     * cost. Example: products 30 and 20, delivery 10, vat_tax "15": 50 + 1.5 + 10 = 61.5.
     */
    fun getPaymentView() {


        if (sp!!.getString(Constants.userType) == "client") {
            if (orderData.payment_type != PaymentTypes.cash_on_delivery.toString() && !orderData.paid) {
                //show payment view
                val view = findViewById<ConstraintLayout>(R.id.paymentView)
                view.isVisible = true

                val orderBill = orderData.bill
                // Without a bill the panel is shown, but the total text and orderAmount keep their
                // earlier values.
                if (orderBill != null) {


                    // With no aboutData the VAT rate is "0", so only product prices and the
                    // delivery cost are added.
                    val vatTaxVal = Constants.aboutData?.vat_tax ?: "0"
                    val vat_tax = (vatTaxVal.toDouble() / 100) * orderBill.delivery_cost

                    var totalAmount: Double = 0.0;

                    orderData.bill?.products?.forEach { cartProduct: Product ->
                        if (cartProduct.product != null && cartProduct.product!!.price != null) {
                            totalAmount += cartProduct.product!!.price!!.toDouble()

                        }

                    }

                    totalAmount += vat_tax



                    totalAmount += orderBill.delivery_cost


                    val tmp = getString(R.string.total_order_cost, totalAmount)
                    val text = findViewById<TextView>(R.id.paymentOrderTotalTxt)
                    text.text = tmp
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

    /**
     * Starts the payment activity with request code 1000, whose result onActivityResult checks. It
     * passes the merchant values from Constants, the user name as the title, the amount in SAR,
     * the phone with a "+" prefix and fixed billing and shipping fields, with tokenization turned
     * off.
     */
    fun openGateway(amount:Double) {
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
            // The order reference combines the user id and order id, such as "12 - 345".
            putExtra("pt_order_id", "${sp!!.getInt(Constants.userID)} - ${orderData.id}")
            // The product name shows the orderAmount field, not the amount parameter; the two
            // match when the payment button calls this.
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
