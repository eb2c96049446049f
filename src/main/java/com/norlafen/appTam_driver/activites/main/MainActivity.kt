/*
 * Runs the main screen: a bottom navigation bar whose menu depends on the logged-in user type, a
 * fragment container driven by Skate, and a rating panel. setup, called once from onCreate,
 * inflates the menu and attaches Firebase child listeners on offers, orders, orderOffers, chat and
 * ordersDistance, each kept in dbListeners and detached in onDestroy. It also connects the socket,
 * registers NotificationCenter receivers and prepares the notification ringtone. Incoming events
 * become toasts, sounds, tab badges or a jump to ShowAllOrderOffersActivity. On every resume
 * checkRate looks for an unrated order; the panel then sends an order rating and, when the order
 * has a store, a store rating, with rateStore switching between the two steps.
 */
package com.norlafen.appTam_driver.activites.main

import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.location.LocationManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.norlafen.appTam_driver.R
import com.norlafen.appTam_driver.activites.main.fragments.DeliveryFragment
import com.norlafen.appTam_driver.activites.main.fragments.StoresFragment
import com.norlafen.appTam_driver.activites.main.fragments.MyOrdersFragment
import com.norlafen.appTam_driver.activites.main.fragments.NotificationsFragment
import com.norlafen.appTam_driver.activites.main.fragments.ProfileFragment
import com.norlafen.appTam_driver.activites.order.SendRateErrorConsumer
import com.norlafen.appTam_driver.activites.order.SendStoreRateErrorConsumer
import com.norlafen.appTam_driver.activites.order.offers.show_offers.ShowAllOrderOffersActivity
import com.norlafen.appTam_driver.classes.BaseActivity
import com.norlafen.appTam_driver.classes.NotificationCenter
import com.norlafen.appTam_driver.classes.NotificationType
import com.norlafen.appTam_driver.utils.APIClient
import com.norlafen.appTam_driver.utils.Constants
import com.norlafen.appTam_driver.utils.MyPreferenceManager
import com.norlafen.appTam_driver.utils.RealTimeDataBase
import com.norlafen.appTam_driver.utils.SocketService
import com.norlafen.appTam_driver.utils.asDate
import com.norlafen.appTam_driver.utils.asDate_

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.Calendar
import java.util.TimeZone

import na.komi.skate.core.Skate
import na.komi.skate.core.extension.startSkating

class MainActivity : BaseActivity() {

    /**
     * Lazy so that applicationContext is read only after the activity is attached, since it is not
     * available while fields initialise. The first access is setup's about request when aboutData
     * is missing, or a rating send.
     */
    val client: APIClient by lazy {
        APIClient.create(this.applicationContext)
    }

    /**
     * Store of the order waiting for a rating, set by checkRate. 0 means the order has no store,
     * so after a successful order rating sendRate hides the panel instead of moving on to the
     * store step.
     */
    var store_id = 0

    /**
     * Holds only the most recent rating request; each send overwrites it.
     */
    var disposable: Disposable? = null

    /**
     * Fetched again on each isLocationEnabled call and also set in setup.
     */
    private var locationManager: LocationManager? = null

    /**
     * Assigned in onCreate before setup runs; being lateinit, reading it before that throws.
     */
    lateinit var skate: Skate
    var myOrdersFragment: MyOrdersFragment? = null
    var deliveryFragment: DeliveryFragment? = null
    var notificationsFragment: NotificationsFragment? = null
    var profileFragment: ProfileFragment? = null
    var storesFragment: StoresFragment? = null

    /**
     * True while the bottom bar holds the guest/client menu, whose home tab shows the stores.
     */
    var userMenu = true

    /**
     * Shared by the broadcast receivers and the chat listener. setup fills both, and each alert
     * path creates them again if they are still null, so a sound can play before or without
     * setup's step.
     */
    var notificationSound: Uri? = null
    var ringtone: Ringtone? = null

    /**
     * Order whose rating is pending. checkRate sets it, sendRate sends it, and createOrderRate
     * receives it again in the store step.
     */
    var orderID = 0

    /**
     * Score chosen with the face buttons, 1 to 5. 0 means nothing is picked, and the send button
     * then does nothing. Setting rateStore to true puts it back to 0.
     */
    var rate = 0

    /**
     * The database listeners set in setup, with the place each listens on; removed at onDestroy.
     */
    private val dbListeners = ArrayList<Pair<Query, ChildEventListener>>()

    /**
     * Adds the listener and records it with its query, so that onDestroy can detach it from the
     * same query. addChildEventListener hands back the listener it was given, and that is what is
     * stored.
     */
    private fun Query.listen(listener: ChildEventListener) {
        dbListeners.add(this to addChildEventListener(listener))
    }

    /**
     * True when either the GPS or the network provider is on. The manager is fetched from the
     * system again on each call.
     */
    private fun isLocationEnabled(): Boolean {
        locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return ((locationManager)!!.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager!!.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before setup, which looks up the bottom bar, the rating buttons
        // and the panel by id.
        setContentView(R.layout.activity_main)

        // Skate is given the fragment manager, the container id and SINGLETON mode before the
        // first fragment is put into it.
        skate = startSkating(savedInstanceState)

        skate setFragmentManager supportFragmentManager
        skate setContainer R.id.container
        skate setMode Skate.SINGLETON

        // The delivery fragment is created here and handed to skate as the first screen. setup
        // afterwards also selects the delivery tab.
        deliveryFragment = DeliveryFragment()
        skate to deliveryFragment

        setup()
    }

    /**
     * Observes newChatMessage; setup registers it. The newMessage extra is a JSON object: its text
     * field, if any, is shown in a long toast at the top, and the notification sound plays unless
     * it is already playing. If the extra is missing, Gson returns null for the null string and
     * nothing happens. Any parse or cast error is swallowed by the outer catch.
     */
    private val newChatMessage: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            try {
                var newMessage = intent.getStringExtra("newMessage")
                val gson = GsonBuilder().create()
                val message: Map<*, *>? = gson.fromJson<Map<*, *>>(
                    newMessage,
                    MutableMap::class.java
                )
                message?.let { it ->
                    var textMessage = ""
                    // A message without text still shows an empty toast and still plays the sound.
                    if (it.get("text") != null) textMessage = it.get("text") as String


                    val toast = Toast.makeText(applicationContext, textMessage, Toast.LENGTH_LONG)
                    toast.setGravity(Gravity.TOP, 0, 0)
                    toast.show()

                    try {
                        // ringtone is normally set in setup; the else branch creates it if it is still
                        // null.
                        if (ringtone != null) {
                            if (!ringtone!!.isPlaying) {
                                ringtone!!.play()
                            }
                        } else {
                            notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                            ringtone = RingtoneManager.getRingtone(applicationContext, notificationSound!!)
                            ringtone!!.play()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Both are built with this activity, registered in setup for OpenOrdersActivity and
     * userLoggedOut, and removed in onDestroy.
     */
    private val openOrdersActivityReceiver = OpenOrdersActivityReceiver(this)
    private val openHomeActivityReceiver = OpenHomeActivityReceiver(this)
    /**
     * Observes newOrder, which the orders listener in checkOffers and userAcceptOffer post. It
     * puts a red badge on both the delivery and the notifications tabs and plays the sound. The
     * badge number is set to 1 rather than increased, so any number of new orders shows 1.
     */
    private val newOrdersForDeliveryReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            try {
                val navView = findViewById<BottomNavigationView>(R.id.bottom_navigation)
                // getOrCreateBadge reuses a badge that is already there, so repeated alerts update
                // one badge instead of adding more.
                val badge = navView.getOrCreateBadge(R.id.action_delivery)
                badge.number = 1
                badge.backgroundColor = ContextCompat.getColor(
                    applicationContext,
                    R.color.redColor
                )

                val notificationBadge =
                    navView.getOrCreateBadge(R.id.action_notifications)
                notificationBadge.number = 1
                notificationBadge.backgroundColor = ContextCompat.getColor(
                    applicationContext,
                    R.color.redColor
                )

                // As in the chat receiver, a ringtone that is already playing is left to finish
                // rather than restarted, so alerts close together give one sound.
                try {
                    if (ringtone != null) {
                        if (!ringtone!!.isPlaying) {
                            ringtone!!.play()
                        }
                    } else {
                        notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                        ringtone = RingtoneManager.getRingtone(applicationContext, notificationSound!!)
                        ringtone!!.play()
                    }
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }
            } catch (e: java.lang.Exception) {
            }
        }
    }

    /**
     * Observes newOffer; onResume registers it, not setup. The offerArray extra is a JSON object
     * with order and, optionally, salesMan and data. Gson reads numbers in an untyped map as
     * Double, hence the Double casts before toInt. Only offers whose order.client equals this
     * user's id are acted on. Any cast or parse failure is swallowed, but the badge set above
     * stays.
     */
    private val newOrderOffer = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {

            this@MainActivity.let { it ->
                val navView = it.findViewById<BottomNavigationView>(R.id.bottom_navigation)


                // Only the notifications tab is badged here, and this happens before parsing, so
                // the badge appears even when the payload cannot be read.
                val notificationBadge =
                    navView.getOrCreateBadge(R.id.action_notifications)
                notificationBadge.number = 1
                notificationBadge.backgroundColor = ContextCompat.getColor(
                    applicationContext,
                    R.color.redColor
                )


                try {
                    var dataString = intent.getStringExtra("offerArray")
                    val gson = GsonBuilder().create()
                    val offer: Map<*, *>? = gson.fromJson<Map<*, *>>(
                        dataString,
                        MutableMap::class.java
                    )

                    offer?.let { it1 ->
                        var order = it1["order"] as Map<*, *>

                        var clientId = (order["client"] as Double).toInt()

                        if (clientId == sP!!.getInt(Constants.userID)) {
                            // With a salesMan present, the offer is recorded through
                            // createOrderOffer with data.id as the order id. Example: data.id 41.0
                            // and salesMan.id 9.0 give createOrderOffer(41, 9).
                            if (it1["salesMan"] != null) {
                                var salesMan = it1["salesMan"] as Map<*, *>
                                var data = it1["data"] as Map<*, *>

                                var salesManId = (salesMan["id"] as Double).toInt()
                                var orderId = (data["id"] as Double).toInt()

                                RealTimeDataBase.createOrderOffer(orderId, salesManId)
                            }
                            // Constants.hasOffer is set to true here and is not cleared in this
                            // class. While it stays true, later offers only badge and record,
                            // without opening the screen again.
                            if (!Constants.hasOffer) {
                                val offersIntent = Intent(
                                    applicationContext,
                                    ShowAllOrderOffersActivity::class.java
                                )
                                // NEW_TASK lets the start work whatever context the receiver was
                                // given. Note the screen gets order.id as orderId, not data.id.
                                offersIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                var id = (order["id"] as Double).toInt()
                                offersIntent.putExtra("orderId", id)
                                Constants.hasOffer = true
                                context.startActivity(offersIntent)
                            }
                        }
                    }
                } catch (e: Exception) {

                }

            }
        }
    }

    /**
     * Wires the five rating faces and the send button. Each face shows its own highlighted
     * drawable, resets the other four to their plain ones and stores its score in rate. Example:
     * tapping imgBtn3 shows ic_rate_3_3 on it, plain icons on 1, 2, 4 and 5, and sets rate to 3.
     * Tapping another face simply replaces both the highlight and the score.
     */
    fun buttons() {
        findViewById<ImageButton>(R.id.imgBtn1).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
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
        })
        findViewById<ImageButton>(R.id.imgBtn2).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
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
        })
        findViewById<ImageButton>(R.id.imgBtn3).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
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
        })
        findViewById<ImageButton>(R.id.imgBtn4).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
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
        })
        findViewById<ImageButton>(R.id.imgBtn5).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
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
        })
        // rateStore false means the order step, true the store step that follows it in the same
        // panel.
        findViewById<Button>(R.id.button2).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // A tap with no face chosen is ignored in both steps. After a successful order
                // rating for an order with a store, the rateStore setter resets rate to 0, so the
                // store step needs a new tap before anything is sent.
                if (rateStore) {
                    if (rate != 0) sendStoreRate()
                } else {
                    if (rate != 0) sendRate()
                }
            }
        })
    }

    /**
     * Sends the order rating: the body is {"rate": n, "comment": text}, sent with orderID and the
     * token read under Constants.userToken. The request runs on the io scheduler and the result is
     * handled on the main thread. On success the rating is recorded through createOrderRate and
     * the comment is cleared. Failures go to SendRateErrorConsumer.
     */
    private fun sendRate() {
        var params = JsonObject()
        params.addProperty("rate", rate)
        params.addProperty("comment", findViewById<EditText>(R.id.commentTxt).text.toString())

        hideKeyboard()

        disposable = client.addOrderRate(
            orderID,
            this.sP!!.getString(Constants.userToken).toString(),
            params
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { model ->
                    RealTimeDataBase.createOrderRate(
                        this.sP!!.getInt(Constants.userID),
                        orderID,
                        store_id,
                        rate.toString()
                    )

                    findViewById<EditText>(R.id.commentTxt).setText("")

                    // Example: orderID 12 with store_id 3 sets rateStore, which clears the panel
                    // and asks about store 3. With store_id 0 the panel is hidden and the flow
                    // ends here.
                    if (store_id > 0) {
                        rateStore = true
                    } else {
                        findViewById<RelativeLayout>(R.id.rateLayout).visibility = View.GONE
                    }

                } /* onSuccess */,
                SendRateErrorConsumer
            )
    }

    /**
     * Second step: rates store_id with the same body and token. On success it records through
     * createOrderRate with the same order, store and score, hides the panel, clears the comment
     * and sets rateStore to false, which puts the delivery question back for the next order.
     * Failures go to SendStoreRateErrorConsumer.
     */
    private fun sendStoreRate() {
        var params = JsonObject()
        params.addProperty("rate", rate)
        params.addProperty("comment", findViewById<EditText>(R.id.commentTxt).text.toString())

        hideKeyboard()

        disposable = client.addStoreRate(
            store_id,
            this.sP!!.getString(Constants.userToken).toString(),
            params
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { model ->
                    RealTimeDataBase.createOrderRate(
                        this.sP!!.getInt(Constants.userID),
                        orderID,
                        store_id,
                        rate.toString()
                    )
                    findViewById<RelativeLayout>(R.id.rateLayout).visibility = View.GONE
                    findViewById<EditText>(R.id.commentTxt).setText("")
                    rateStore = false
                } /* onSuccess */,
                SendStoreRateErrorConsumer
            )
    }

    /**
     * Replaces what the container shows, tagging the fragment and naming the back-stack entry with
     * its simple class name, so Back returns to the fragment shown before. commit throws if it
     * runs after the activity state has been saved.
     */
    private fun setFragment(fragment: Fragment) {
        supportFragmentManager.beginTransaction()
            .replace(R.id.container, fragment, fragment.javaClass.simpleName)
            .addToBackStack(fragment.javaClass.simpleName).commit()
    }

    /**
     * Same replacement, but with no back-stack entry, and committed with commitAllowingStateLoss
     * so it can run after the state has been saved. The change may then be lost if the activity is
     * recreated.
     */
    private fun setFragment_(fragment: Fragment) {
        supportFragmentManager.beginTransaction()
            .replace(R.id.container, fragment, fragment.javaClass.simpleName).commitAllowingStateLoss()
    }

    /**
     * Shows the settings prompt when neither provider is on and returns the provider state. The
     * dialog does not block, so the result is the state from before the user acts on it.
     */
    private fun checkLocation(): Boolean {
        if (!isLocationEnabled()) showAlert()
        return isLocationEnabled()
    }

    /**
     * Offers to open the system location settings. The cancel button is handled by
     * AlertDismissListener.
     */
    private fun showAlert() {
        val dialog = androidx.appcompat.app.AlertDialog.Builder(this)
        dialog.setTitle(this@MainActivity.getString(R.string.enableLocation))
            .setMessage(this@MainActivity.getString(R.string.locationSettings))
            .setPositiveButton(
                this@MainActivity.getString(R.string.locationSetting),
                object : DialogInterface.OnClickListener {
                    override fun onClick(dialogInterface: DialogInterface, which: Int) {
                        val myIntent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                        startActivity(myIntent)
                    }
                })
            .setNegativeButton(
                this@MainActivity.getString(R.string.Cancel),
                AlertDismissListener
            )
        dialog.show()
    }

    override fun onResume() {
        super.onResume()

        // Registered on every resume, the earlier registration removed first so that an offer is
        // handled once. checkRate also runs on every resume, so the panel keeps reappearing while
        // an unrated order remains.
        NotificationCenter().removeObserver(this, newOrderOffer)
        NotificationCenter().addObserver(this, NotificationType.newOffer, newOrderOffer)

        checkRate()
    }

    /**
     * Attaches two child listeners through listen: CheckOffersChildEventListener on offers/<user
     * id>, and an inline one on the whole orders node. Firebase calls onChildAdded once for each
     * child already present when a listener attaches, then once for each new child. So the inline
     * listener filters by status, client and age and alerts only on fresh orders from other users.
     */
    private fun checkOffers() {
        val db = FirebaseDatabase.getInstance()
        val myRef = db.reference.child("offers")

        val offersListener = CheckOffersChildEventListener(this)

        myRef
            .child(sP!!.getInt(Constants.userID).toString())
            .listen(offersListener)


        RealTimeDataBase.getDatabase()
            .child("orders")
            .listen(object : ChildEventListener {
                override fun onCancelled(error: DatabaseError) {
                }

                override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {
                    System.out.println()
                }

                override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {
                    System.out.println()
                }

                override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
                    try {
                        // Only map-shaped orders are read, and an order without a status is
                        // skipped. The empty branches let send, waiting and pending fall through
                        // to the checks below. accepted posts reloadOrdersData and stops there;
                        // any other status stops at once.
                        if (snapshot.value is HashMap<*, *>) {
                            var value = snapshot.value as HashMap<*, *>
                            if (value["status"] == null) return

                            if (value["status"] as String == "send") {

                            } else if (value["status"] as String == "waiting") {

                            } else if (value["status"] as String == "pending") {

                            } else if (value["status"] as String == "accepted") {
                                NotificationCenter().postNotification(
                                    applicationContext,
                                    NotificationType.reloadOrdersData,
                                    null
                                )
                                return
                            } else {
                                return
                            }
                            // Firebase returns whole numbers as Long, hence the Long casts. Orders
                            // placed by this same user never raise an alert.
                            var userId = (value["client"] as Long).toInt()
                            if (userId == sP!!.getInt(Constants.userID)) {
                                return
                            }
                            // The order's date must be no more than 5 seconds before now, which
                            // keeps the orders replayed on attach from alerting. Example: at
                            // 10:00:06 the cutoff is 10:00:01, so an order dated 10:00:03 posts
                            // newOrder and one dated 09:59:59 does not. asDate_ is tried first and
                            // asDate only if that throws; if both throw, nothing is posted.
                            var dateString = value["date"] as String
                            var cal_before_5sec = Calendar.getInstance()
                            cal_before_5sec.add(Calendar.SECOND, -5)
                            try {
                                var date = asDate_(dateString)
                                if (date.time >= cal_before_5sec.timeInMillis) {
                                    NotificationCenter().postNotification(
                                        applicationContext,
                                        NotificationType.newOrder,
                                        null
                                    )
                                }
                            } catch (e: Exception) {
                                try {
                                    var date = asDate(dateString)
                                    if (date.time >= cal_before_5sec.timeInMillis) {
                                        NotificationCenter().postNotification(
                                            applicationContext,
                                            NotificationType.newOrder,
                                            null
                                        )
                                    }
                                } catch (e: Exception) {

                                }
                            }

                        }
                    } catch (e: Exception) {
                        // A cast error, such as a status that is not a string or a missing client,
                        // is recorded to Crashlytics and that order is skipped.
                        FirebaseCrashlytics.getInstance().recordException(e)
                    }
                }

                override fun onChildRemoved(snapshot: DataSnapshot) {
                    System.out.println()
                }

            })
    }

    /**
     * Listens on orderOffers/<user id> limited to the last child by key. On attach it delivers
     * that one child, then each child added after it. Each child is a map in which Long entries
     * are skipped and map entries are offers. An offer counts when active is true and its userID
     * equals this user: updateNewOrderOffer is then called with orderid, mandoobID and userID, and
     * the offers screen may open for that orderid.
     */
    fun checkOrdersOffers() {
        RealTimeDataBase.getDatabase()
            .child("orderOffers")
            .child(sP!!.getInt(Constants.userID).toString())
            .limitToLast(1)
            .listen(object : ChildEventListener {
                override fun onCancelled(error: DatabaseError) {
                }

                override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {

                }

                override fun onChildChanged(
                    snapshot: DataSnapshot,
                    previousChildName: String?
                ) {
                    System.out.println(snapshot)
                    System.out.println(snapshot)
                }

                override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
                    try {
                        var offerHashMap =
                            snapshot.getValue() as HashMap<*, *>
                        // An empty map stops here. A value that is not a map throws on the cast
                        // and is recorded to Crashlytics.
                        if (offerHashMap.isEmpty()) return

                        for ((id, offer) in offerHashMap.entries) {
                            if (offer is Long) continue
                            offer as HashMap<*, *>

                            if (offer["active"] == null) continue
                            if (offer["active"] as Boolean == false) continue

                            if ((offer["userID"] as Long).toInt() == sP!!.getInt(Constants.userID)) {
                                // This local orderID shadows the field, so the order waiting for a
                                // rating is left untouched.
                                var orderID = (offer["orderid"] as Long).toInt()

                                var driverId = (offer["mandoobID"] as Long).toInt()
                                var clientId = (offer["userID"] as Long).toInt()
                                RealTimeDataBase.updateNewOrderOffer(orderID, driverId, clientId)


                                val offersIntent = Intent(
                                    applicationContext,
                                    ShowAllOrderOffersActivity::class.java
                                )
                                offersIntent.putExtra("orderId", (offer["orderid"] as Long).toInt())
                                offersIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                // Constants.showOffers lets only the first matching offer open the
                                // screen while it stays true, and later matches still reach
                                // updateNewOrderOffer. Example: two active offers for orders 5 and
                                // 6 in one child both update, but only the one iterated first
                                // opens the screen.
                                if (!Constants.showOffers)
                                    startActivity(offersIntent)

                                Constants.showOffers = true
                            }
                        }
                    } catch (e: java.lang.Exception) {
                        FirebaseCrashlytics.getInstance().recordException(e)
                    }
                }

                override fun onChildRemoved(snapshot: DataSnapshot) {
                    System.out.println()
                }

            })
    }

    /**
     * Listens on the whole chat node and reacts only in onChildChanged, so added or removed chats
     * are ignored and each change makes the changed chat be scanned again in full. Firebase
     * returns a node whose keys are small sequential integers as a List and other nodes as a Map,
     * so both shapes are walked with the same checks. Each chat holds msgs, a map from message id
     * to a message with msg, sender, to, created and an optional img.
     */
    fun checkChats() {
        RealTimeDataBase.getDatabase().child("chat")
            .listen(object : ChildEventListener {
                override fun onCancelled(error: DatabaseError) {

                }

                override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {

                }

                override fun onChildChanged(
                    snapshotParent: DataSnapshot,
                    previousChildName: String?
                ) {
                    if (snapshotParent.value is java.util.List<*>) {
                        var messages = snapshotParent.value as java.util.List<*>
                        for (chat: Any? in messages) {
                            if (chat == null) continue
                            chat as HashMap<*, *>
                            var messagesList = chat.get("msgs") as HashMap<*, *>
                            for ((id, hashMap) in messagesList.entries) {
                                id as String
                                hashMap as HashMap<*, *>

                                var msg: String? = null
                                if (hashMap["msg"] != null) {
                                    msg = hashMap["msg"] as String?
                                }

                                // A message alerts only when it has text, was sent by someone else
                                // to this user, and was created no more than 3 seconds ago. An
                                // image-only message, where msg is null, never alerts.
                                var sender = (hashMap["sender"] as Long).toInt()
                                var to = (hashMap["to"] as Long).toInt()
                                var createdOld = hashMap["created"] as String
                                var imgURL: String? = null
                                if (hashMap["img"] != null) imgURL = hashMap["img"] as String

                                // asDate is tried first and asDate_ after it. If both throw,
                                // created stays 0 and the message falls outside the window.
                                var created: Long = 0
                                try {
                                    val date = asDate(createdOld)
                                    created = date.time

                                } catch (e: java.lang.Exception) {
                                    var errorMessage = e.localizedMessage
                                    println(errorMessage)
                                    try {
                                        val date = asDate_(createdOld)
                                        created = date.time
                                    } catch (e: java.lang.Exception) {
                                        errorMessage = e.localizedMessage
                                        println(errorMessage)

                                    }
                                }
                                // Because every change scans all messages again, the 3-second
                                // window keeps old messages from alerting a second time.
                                // timeInMillis counts epoch milliseconds, so the UTC zone does not
                                // move the cutoff. Example: a message created 2 seconds ago
                                // alerts, and one created 4 seconds ago is skipped.
                                var cal_before_3sec = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
                                cal_before_3sec.add(Calendar.SECOND, -3)
                                if (created >= cal_before_3sec.timeInMillis) {
                                    if (sender != sP!!.getInt(Constants.userID) && to == sP!!.getInt(Constants.userID) && msg != null) {
                                        Toast.makeText(applicationContext, msg, Toast.LENGTH_LONG)
                                            .show()
                                        try {
                                            if (ringtone != null) {
                                                if (!ringtone!!.isPlaying) {
                                                    ringtone!!.play()
                                                }
                                            } else {
                                                notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                                                ringtone = RingtoneManager.getRingtone(applicationContext, notificationSound!!)
                                                ringtone!!.play()
                                            }
                                        } catch (e: Exception) {
                                            e.printStackTrace()
                                        }
                                    }
                                }
                            }
                        }
                    } else if (snapshotParent.value is HashMap<*, *>) {
                        // In map form each key is a user id string and each value holds that
                        // chat's msgs. Unlike the list branch, there is no null check on the
                        // values.
                        var snapshotValue = snapshotParent.value as HashMap<*, *>
                        for ((userID, hashMapValue) in snapshotValue.entries) {
                            userID as String
                            hashMapValue as HashMap<*, *>
                            var messagesList = hashMapValue.get("msgs") as HashMap<*, *>
                            for ((id, hashMap) in messagesList.entries) {
                                id as String
                                hashMap as HashMap<*, *>

                                var msg: String? = null
                                if (hashMap["msg"] != null) {
                                    msg = hashMap["msg"] as String?
                                }

                                var sender = (hashMap["sender"] as Long).toInt()
                                var to = (hashMap["to"] as Long).toInt()
                                var createdOld = hashMap["created"] as String
                                var imgURL: String? = null
                                if (hashMap["img"] != null) imgURL = hashMap["img"] as String

                                // Here the cutoff is taken before the dates are parsed, which
                                // moves it a few moments earlier than in the list branch; the test
                                // itself is the same.
                                var cal_before_3sec = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
                                cal_before_3sec.add(Calendar.SECOND, -3)
                                var created: Long = 0

                                try {
                                    val date = asDate(createdOld)
                                    created = date.time

                                } catch (e: java.lang.Exception) {
                                    var errorMessage = e.localizedMessage
                                    println(errorMessage)
                                    try {
                                        val date = asDate_(createdOld)
                                        created = date.time
                                    } catch (e: java.lang.Exception) {
                                        errorMessage = e.localizedMessage
                                        println(errorMessage)
                                    }
                                }
                                if (created >= cal_before_3sec.timeInMillis) {
                                    if (sender != sP!!.getInt(Constants.userID) && to == sP!!.getInt(Constants.userID) && msg != null) {
                                        Toast.makeText(applicationContext, msg, Toast.LENGTH_LONG)
                                            .show()
                                        try {
                                            if (ringtone != null) {
                                                if (!ringtone!!.isPlaying) {
                                                    ringtone!!.play()
                                                }
                                            } else {
                                                notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                                                ringtone = RingtoneManager.getRingtone(applicationContext, notificationSound!!)
                                                ringtone!!.play()
                                            }
                                        } catch (e: Exception) {
                                            e.printStackTrace()
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                override fun onChildAdded(snapshotParent: DataSnapshot, previousChildName: String?) {

                }

                override fun onChildRemoved(snapshot: DataSnapshot) {

                }

            })
    }

    /**
     * Shows the refusal text in a long toast at the top, with a red background when the toast has
     * a view to colour.
     */
    fun userRejectOffer() {
        val toast = Toast.makeText(
            applicationContext,
            this.getString(R.string.userRefuse),
            Toast.LENGTH_LONG
        )
        // Text toasts have no view from Android 11 on; they show plain.
        val view = toast.view
        view?.setBackgroundColor(
            ContextCompat.getColor(
                applicationContext,
                R.color.redColor
            )
        )
        toast.setView(view)
        toast.setGravity(Gravity.TOP, 0, 0)
        toast.show()
    }

    /**
     * Shows the acceptance toast on green, then posts newOrder, reloadOrdersData and
     * userAcceptOffer in that order. This activity observes newOrder with
     * newOrdersForDeliveryReceiver, so accepting also badges both tabs and plays the sound.
     */
    fun userAcceptOffer() {
        val toast = Toast.makeText(applicationContext, this.getString(R.string.userAccept), Toast.LENGTH_LONG)
        val view = toast.view
        view?.setBackgroundColor(ContextCompat.getColor(applicationContext, R.color.greenColor))
        toast.setView(view)
        toast.setGravity(Gravity.TOP, 0, 0)
        toast.show()

        NotificationCenter().postNotification(
            applicationContext,
            NotificationType.newOrder,
            null
        )
        NotificationCenter().postNotification(
            applicationContext,
            NotificationType.reloadOrdersData,
            null
        )
        NotificationCenter().postNotification(applicationContext, NotificationType.userAcceptOffer, null)
    }

    /**
     * True resets all five icons, clears the comment, swaps the prompt to the store question and
     * sets rate back to 0. False puts the delivery question back for the next order.
     */
    var rateStore: Boolean = false
        get() {
            return field
        }
        set(value) {
            field = value
            if (value) {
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
                        R.drawable.ic_rate_5
                    )
                )
                findViewById<EditText>(R.id.commentTxt).setText("")
                findViewById<TextView>(R.id.textView24).setText(getString(R.string.How_was_store_service))
                rate = 0
            } else findViewById<TextView>(R.id.textView24).setText(getString(R.string.howWasDelivery))
        }

    /**
     * Reads ordersRate/<user id> once. An entry counts as unrated when its rate is the empty
     * string; entries without a rate or with a non-empty rate are skipped. Each unrated entry
     * shows the panel and overwrites orderID and store_id, so the last one iterated wins. Example:
     * [null, {rate: "4"}, {rate: "", orderid: 12, storeID: 3}] leaves orderID 12 and store_id 3.
     * The panel is never hidden here, and a cancelled read is ignored.
     */
    private fun checkRate() {
        val db = FirebaseDatabase.getInstance()
        val myRef = db.reference.child("ordersRate")

        myRef.child(sP!!.getInt(Constants.userID).toString())
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    // No children means there is nothing to rate.
                    if (snapshot.childrenCount <= 0) return

                    // Sequential numeric keys come back as a List with null at the missing
                    // indices, and those nulls are skipped. Any other keys come back as a Map.
                    if (snapshot.value is java.util.List<*>) {
                        var list = snapshot.value as java.util.List<*>
                        for (data: Any? in list) {
                            if (data == null) continue
                            data as HashMap<*, *>
                            if (data["rate"] == null) continue
                            if (data["rate"] as String != "") continue

                            findViewById<RelativeLayout>(R.id.rateLayout).visibility = View.VISIBLE
                            orderID = (data["orderid"] as Long).toInt()
                            // An entry without a storeID has no store to rate.
                            store_id = if (data["storeID"] != null) (data["storeID"] as Long).toInt() else 0
                        }
                    } else {
                        if (snapshot.value is HashMap<*, *>) {

                            var value = snapshot.value as HashMap<*, *>
                            for ((id: Any?, data: Any?) in value) {
                                data as HashMap<*, *>
                                if (data["rate"] == null) continue
                                if (data["rate"] as String != "") continue
                                try {
                                    // In map form the order id is the entry's key. It is parsed as
                                    // a String first, then cast as a Long.
                                    orderID = Integer.parseInt(id as String)
                                } catch (e: java.lang.Exception) {
                                    try {
                                        orderID = (id as Long).toInt()
                                    } catch (e: java.lang.Exception) {
                                    }
                                }

                                store_id = if (data["storeID"] != null) (data["storeID"] as Long).toInt() else 0
                                findViewById<RelativeLayout>(R.id.rateLayout).visibility =
                                    View.VISIBLE
                            }
                        }
                    }
                }

                override fun onCancelled(error: DatabaseError) {

                }

            })
    }

    /**
     * Removes the five NotificationCenter receivers and detaches every database listener recorded
     * by listen. The single read in checkRate removes itself after it fires, so it is not in the
     * list.
     */
    override fun onDestroy() {
        super.onDestroy()
        NotificationCenter().removeObserver(this, openOrdersActivityReceiver)
        NotificationCenter().removeObserver(this, openHomeActivityReceiver)
        NotificationCenter().removeObserver(this, newOrdersForDeliveryReceiver)
        NotificationCenter().removeObserver(this, newChatMessage)
        NotificationCenter().removeObserver(this, newOrderOffer)
        dbListeners.forEach { (query, listener) -> query.removeEventListener(listener) }
    }

    /**
     * Runs once, from onCreate. The menu is cleared first so that inflating never leaves a second
     * set of items. Logged-in drivers and merchants get mandoob_navigation_menu and userMenu
     * false. Everyone else, logged-out users included, gets user_navigation_menu and userMenu
     * keeps its true value.
     */
    private fun setup() {
        findViewById<BottomNavigationView>(R.id.bottom_navigation).menu.clear()
        // This local value shadows the member sP only for the menu choice; the listener methods
        // below use the member.
        var sP = MyPreferenceManager.getInstance(applicationContext)
        if (sP!!.getBoolean(Constants.isLogged)) {
            if (sP.getString(Constants.userType) == "driver" || sP.getString(
                    Constants.userType
                ) == "merchant"
            ) {
                userMenu = false
                this.findViewById<BottomNavigationView>(R.id.bottom_navigation)
                    .inflateMenu(R.menu.mandoob_navigation_menu)
            } else {
                this.findViewById<BottomNavigationView>(R.id.bottom_navigation)
                    .inflateMenu(R.menu.user_navigation_menu)
            }
        } else {
            this.findViewById<BottomNavigationView>(R.id.bottom_navigation)
                .inflateMenu(R.menu.user_navigation_menu)
        }

        checkOffers()
        checkOrdersOffers()
        checkChats()
        // The live alerts below (newOrder, newChatMessage, newOffer) come through the socket.
        if (SocketService.socket?.connected() != true) SocketService.connectSocket(applicationContext)

        // Loaded once for the screens opened from here (profile rows, offer price bounds, VAT).
        if (Constants.aboutData == null) {
            // Errors are ignored, so aboutData stays null and the request is made again the next
            // time setup runs.
            client.getAbout().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe({ Constants.aboutData = it.data }, {})
        }


        // The listener is set before the selection, so selecting the delivery tab on the next line
        // already runs it.
        findViewById<BottomNavigationView>(R.id.bottom_navigation).setOnNavigationItemSelectedListener(
            MainNavigationListener(this)
        )
        findViewById<BottomNavigationView>(R.id.bottom_navigation).setSelectedItemId(R.id.action_delivery)
        // A null tint list shows the menu icons in their own colours.
        findViewById<BottomNavigationView>(R.id.bottom_navigation).setItemIconTintList(null)

        locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // The result is not used here; only the prompt matters.
        checkLocation()

        // newOffer is not registered here but in onResume, which runs again on every return to
        // this screen.
        NotificationCenter().addObserver(
            this,
            NotificationType.OpenOrdersActivity,
            openOrdersActivityReceiver
        )
        NotificationCenter().addObserver(
            this,
            NotificationType.userLoggedOut,
            openHomeActivityReceiver
        )
        NotificationCenter().addObserver(
            this,
            NotificationType.newOrder,
            newOrdersForDeliveryReceiver
        )
        NotificationCenter().addObserver(this, NotificationType.newChatMessage, newChatMessage)

        buttons()

        // Prepared here so the first alert can play at once. The alert paths create it again if
        // RingtoneManager returned null here.
        notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        ringtone = RingtoneManager.getRingtone(applicationContext, notificationSound!!)
        ringtone?.volume = 1f

        checkDistance()
    }

    /**
     * Attaches CheckDistanceChildEventListener to the whole ordersDistance node through listen, so
     * onDestroy detaches it with the others.
     */
    private fun checkDistance() {
        val db = FirebaseDatabase.getInstance()
        val distanceRef = db.getReference().child("ordersDistance")
        val childEventListener = CheckDistanceChildEventListener()

        distanceRef.listen(childEventListener)
    }

    private fun getLastLocation() {

    }
}
