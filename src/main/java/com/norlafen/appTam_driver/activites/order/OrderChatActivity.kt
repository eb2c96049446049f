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

class OrderChatActivity : BaseActivity(), GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener, LocationListener {
    var orderAmount: Double = 0.0
    var rate: Int = 0
    var orderID: Int = 0
    lateinit var orderData: OrderData
    lateinit var mFusedLocationClient: FusedLocationProviderClient
    var imgFile: File? = null
    private var mLocationManager: LocationManager? = null
    private var listener: LocationListener? = null
    private var locationManager: LocationManager? = null
    var database: DatabaseReference? = null
    var chatListener: ChildEventListener? = null
    var storage: FirebaseStorage? = null
    var storageRef: StorageReference? = null
    var chatAdapter: ChatAdapter? = null
    var disposable: Disposable? = null
    var currentLatLng: LatLng? = null
    private var mGoogleApiClient: GoogleApiClient? = null
    private var mLocationRequest: LocationRequest? = null
    private var mLocation: Location? = null


    private fun isLocationEnabled(): Boolean {
        locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // True when either the GPS or the network provider is enabled.
        return !(!locationManager!!.isProviderEnabled(LocationManager.GPS_PROVIDER) && !locationManager!!.isProviderEnabled(
            LocationManager.NETWORK_PROVIDER
        ))
    }

    // Only a true value is stored; it resets the rating controls
    var rateMandoob: Boolean = false
        set(value) {
            // False is ignored, so once the field is true it stays true. Each true assignment
            // restores all five icons, clears the comment and sets rate back to 0.
            if (value) {
                field = value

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
                val commentTxt = findViewById<EditText>(R.id.commentTxt)
                commentTxt.setText("")
                val textView24 = findViewById<TextView>(R.id.textView24)
                textView24.setText(getString(R.string.How_was_store_service))


                rate = 0
            }
        }


    // Shows the cancel button while the order was updated no more than 3 minutes ago
    val timer: CountDownTimer = object : CountDownTimer(180000, 1000) {


        // Runs once a second for at most 180 s, comparing the current time with the order's
        // updated_at.
        override fun onTick(millisUntilFinished: Long) {
            val cal = Calendar.getInstance()
            cal.timeZone = TimeZone.getTimeZone("UTC")

            var currentMinutes = cal.timeInMillis

            // orderData is lateinit, so a tick before setup assigns it throws.
            val orderTime = asDate(orderData.updated_at).time

            val minutes = currentMinutes - orderTime
            // Integer division truncates: 239999 ms gives 3 and keeps the button visible, while
            // 240000 ms gives 4 and hides it.
            val timerMinutes = minutes / (60 * 1000)

            if (timerMinutes <= 3) {
                findViewById<ImageButton>(R.id.cancelOrderBtn_).visibility = View.VISIBLE
            } else {
                findViewById<ImageButton>(R.id.cancelOrderBtn_).visibility = View.GONE
                // Stops further ticks once the window has passed, leaving the button hidden.
                this.cancel()
            }
        }

        // Repeats the tick check once after the last tick.
        override fun onFinish() {
            val cal = Calendar.getInstance()
            cal.timeZone = TimeZone.getTimeZone("UTC")

            var currentMinutes = cal.timeInMillis

            val orderTime = asDate(orderData.updated_at).time

            val minutes = currentMinutes - orderTime
            val timerMinutes = minutes / (60 * 1000)

            if (timerMinutes <= 3) {
                findViewById<ImageButton>(R.id.cancelOrderBtn_).visibility = View.VISIBLE
            } else {
                findViewById<ImageButton>(R.id.cancelOrderBtn_).visibility = View.GONE
                this.cancel()
            }
        }
    }
    var chatMessagesList: List<Message> = ArrayList()

    private val client: APIClient by lazy {
        APIClient.create(applicationContext)
    }

    var myImg: String = ""
    var friendImg: String = ""
    val requestOptions = RequestOptions()
        .placeholder(R.drawable.ic_17)
        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)

    val PERMISSION_ID = 42
    /**
     * Location updates are requested every 10000 ms, but may arrive as often as every 500 ms.
     */
    private val UPDATE_INTERVAL = 10 * 1000.toLong() /* 10 secs */
    private val FASTEST_INTERVAL: Long = 500


    private val closeChatActivity: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(
            context: Context,
            intent: Intent
        ) {
            // Detaches this instance's Firebase child listener so it is not left attached across
            // recreate(). database is assigned in onCreate before this can run.
            if (chatListener != null)
                database!!.removeEventListener(chatListener!!)

            recreate()
        }
    }
    private val newChatMessage: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(
            context: Context,
            intent: Intent
        ) {
            getOrderChat()
        }
    }
    private val newOrderOffer: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(
            context: Context,
            intent: Intent
        ) {

            try {
                val offerArray = intent.getStringExtra("offerArray")

                // A null extra makes fromJson return null, and a top-level value that is not an
                // object fails the safe cast, so both skip the block.
                val offerMap =  GsonBuilder().create().fromJson(
                    offerArray,
                    Map::class.java
                ) as? Map<String, Any?>

                if (offerMap != null) {
                    val orderMap = offerMap["order"] as Map<String, Any?>

                    // Gson parses every JSON number as a Double, so ids are cast to Double and
                    // truncated, e.g. 17.0 becomes 17. Only offers whose order belongs to the
                    // stored user are handled.
                    if ((orderMap["client"] as Double).toInt() == SP!!.getInt(Constants.userID)) {

                        // The offer is recorded in the realtime database only when a salesMan
                        // entry is present.
                        if (offerMap["salesMan"] != null) {
                            val salesMan = offerMap["salesMan"] as Map<String, Any?>
                            val orderData = offerMap["data"] as Map<String, Any?>

                            val salesManId = (salesMan["id"] as Double).toInt()
                            var orderId = (orderData["id"] as Double).toInt()

                            RealTimeDataBase.createOrderOffer(orderId, salesManId)

                        }

                        // The flag is set before the screen starts, so further offers open no
                        // second offers screen while it stays true.
                        if (!Constants.hasOffer) {
                            val intent2 =
                                Intent(
                                    applicationContext,
                                    ShowAllOrderOffersActivity::class.java
                                )
                            // The receiver's context need not be an Activity, and starting an
                            // activity from a non-Activity context requires a new task.
                            intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            intent2.putExtra(
                                "orderId",
                                (orderMap["id"] as Double).toInt()
                            )
                            Constants.hasOffer = true
                            context.startActivity(intent2)
                        }

                    }
                }

            } catch (e: Exception) {

            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_chat)

        database = RealTimeDataBase.database
        storage = Firebase.storage

        // Uploaded images are kept under the "images" child of the storage root.
        storageRef = storage!!.reference.child("images")


        setup()


    }

    private fun setup() {
        // Attaches the offer listener only on a connected socket; a missing or disconnected socket
        // is connected instead.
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

        // The extra is required; if it is missing, the cast throws and setup stops here.
        orderData = intent.getSerializableExtra("orderData") as OrderData




        findViewById<RecyclerView>(R.id.chatRecyclerView).layoutManager =
            LinearLayoutManager(applicationContext, LinearLayoutManager.VERTICAL, false)

        buttons()
        orderStatus()
        listenToDataBaseChanges()
        getOrderData_2()
        // Waiting, pending, sent and canceled orders show only internal messages. Any other status
        // loads the chat and shows the track and call layouts.
        if (orderData.status_slug == "send" || orderData.status_slug == "pending" || orderData.status_slug == "waiting") {
            internalMessages()
        } else if (orderData.status_slug == "canceled") {
            internalMessages()
        } else {
            getOrderChat()
            findViewById<RelativeLayout>(R.id.trackLayout).visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.callLayout).visibility = View.VISIBLE
        }

        NotificationCenter().addObserver(this, NotificationType.closeChatActivity, closeChatActivity)


    }


}
