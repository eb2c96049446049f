package com.norlafen.appTam_driver.activites.order

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.request.RequestOptions
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationListener
import com.norlafen.appTam_driver.R
import com.norlafen.appTam_driver.adapters.ChatAdapter
import com.norlafen.appTam_driver.classes.BaseActivity
import com.norlafen.appTam_driver.models.Message
import com.norlafen.appTam_driver.models.OrderData
import com.norlafen.appTam_driver.models.User__
import com.norlafen.appTam_driver.utils.Constants
import jp.wasabeef.glide.transformations.BlurTransformation

class OrderChatActivity : BaseActivity(), GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
    LocationListener {

    lateinit var orderData: OrderData
    lateinit var requestOptions: RequestOptions

    var chatMessagesList: MutableList<Message> = mutableListOf()
    private lateinit var chatAdapter: ChatAdapter

    // Builds the chat list from the order (note plus, for drivers and merchants, the pickup and
    // delivery location entries), then attaches the adapter with its click handling.
    private fun internalMessages() {
        // The order note always comes first. Its empty image and 0.0 coordinates keep it from
        // being read as a location entry.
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

        // Only drivers and merchants get the two location entries, tagged "Tam_" and "Tam". sp
        // must be set by now, or !! throws.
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
                // Entries whose image is null ignore taps. The size check does not bound position,
                // so position must come from this same list.
                if (chatMessagesList.size > 0 && chatMessagesList[position].image != null) {
                    // Only the "Pickup Location" match also needs a static-map image, because &&
                    // binds tighter than ||. The other two labels and the "Tam_" marker open
                    // pickup navigation on the message alone.
                    if (chatMessagesList[position].image!!.contains("https://maps.googleapis.com/maps/api/staticmap") && chatMessagesList[position].message == "Pickup Location" || chatMessagesList[position].message == "موقع العميل" || chatMessagesList[position].message == "موقع الاستلام" || chatMessagesList[position].message == "Tam_") {
                        when {
                            // If Google Maps is not installed, the tap does nothing and no
                            // fallback app is tried.
                            isGoogleMapsInstalled() -> {
                                val gmmIntentUri = Uri.parse("google.navigation:q=${orderData.client_lat}),${orderData.client_lng})&mode=d")
                                val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
                                // Binding the package sends the google.navigation URI straight to
                                // the Maps app with no chooser; mode=d asks for driving
                                // directions.
                                mapIntent.setPackage("com.google.android.apps.maps")
                                startActivity(mapIntent)
                            }
                        }
                    } else if (chatMessagesList[position].image!!.contains("https://maps.googleapis.com/maps/api/staticmap") && (chatMessagesList[position].message == "Delivery Location" || chatMessagesList[position].message == "موقع التسليم" || chatMessagesList[position].message!!.contains("تحديد") || chatMessagesList[position].message == "Tam")) {
                        // The delivery branch always requires a static-map image and navigates to
                        // the delivering_* coordinates, not the client ones.
                        when {
                            isGoogleMapsInstalled() -> {
                                val gmmIntentUri = Uri.parse("google.navigation:q=${orderData.delivering_lat}),${orderData.delivering_lng})&mode=d")
                                val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
                                mapIntent.setPackage("com.google.android.apps.maps")
                                startActivity(mapIntent)
                            }
                        }
                    } else {
                        // requestOptions must be initialised before the first tap, or the lateinit
                        // access throws.
                        Glide.with(applicationContext)
                            .setDefaultRequestOptions(requestOptions)
                            .load(chatMessagesList[position].image)
                            .into(findViewById<ImageView>(R.id.fullImg))
                        // A blurred, centre-cropped copy of the same image fills fullImgBlur
                        // behind the sharp one.
                        Glide.with(applicationContext)
                            .setDefaultRequestOptions(requestOptions)
                            .load(chatMessagesList[position].image)
                            .transform(CenterCrop(), BlurTransformation(50))
                            .into(findViewById<ImageView>(R.id.fullImgBlur))
                        val relativeLayout = findViewById<ConstraintLayout>(R.id.fullScreenLayout)
                        // The full-screen viewer appears only after both loads are queued.
                        relativeLayout.visibility = View.VISIBLE
                    }
                }
            }
        })

        findViewById<RecyclerView>(R.id.chatRecyclerView).adapter = chatAdapter
    }
}
