/*
 * Binds a list of orders to delivery rows, each showing the store name, order note, a delivery
 * time in Arabic or English, an image loaded through RealTimeDataBase, and two distances measured
 * from one driver position given at construction. That position is a val, so every row is measured
 * from the same point for the adapter's whole life. Tapping a row opens OrderChatActivity with
 * that order under the extra key "orderData". The order's status_slug picks the indicator dot, and
 * each row is given a fade-in animation when it has none.
 */
package com.norlafen.appTam_driver.adapters

import android.content.Context
import android.content.Intent
import android.location.Location
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.android.gms.maps.model.LatLng
import com.norlafen.appTam_driver.R
import com.norlafen.appTam_driver.activites.order.OrderChatActivity
import com.norlafen.appTam_driver.models.OrderData
import com.norlafen.appTam_driver.utils.LocaleHelper
import com.norlafen.appTam_driver.utils.MyPreferenceManager
import com.norlafen.appTam_driver.utils.RealTimeDataBase

/**
 * items is read-only here, so getItemCount and the positions used in onBindViewHolder always refer
 * to the list passed in.
 */
class OrdersDeliveryAdapter(
    private val items: List<OrderData>,
    private val context: Context,
    private val currentLatLng: LatLng
) :
    RecyclerView.Adapter<OrdersDeliveryAdapter.ViewHolder>() {
    /**
     * Filled again on every bind from MyPreferenceManager.getInstance(context).
     */
    var sp: MyPreferenceManager? = null

    /**
     * Looks up each child view once per inflated row, so binding a recycled row only sets values.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var orderShopName: TextView
        var orderDescription: TextView
        var orderImg: ImageView
        var timeLbl: TextView
        var distanceFromDriverToPickupTxt: TextView
        var distanceFromDriverToDeliveryTxt: TextView
        var indicatorImg: ImageView



        init {
            // get the reference of item view's

            orderShopName = view.findViewById(R.id.orderShopName_)
            orderDescription = view.findViewById(R.id.orderDescription_)
            orderImg = view.findViewById(R.id.orderImg_)
            distanceFromDriverToPickupTxt = view.findViewById(R.id.distanceFromDriverToPickupTxt)
            distanceFromDriverToDeliveryTxt = view.findViewById(R.id.distanceFromDriverToDeliveryTxt)
            indicatorImg = view.findViewById(R.id.indicatorImg)
            timeLbl = view.findViewById(R.id.timeLbl)

        }
    }
    private val requestOptions: RequestOptions = RequestOptions()
        .placeholder(R.drawable.ic_profile_img)
        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.order_delivery_row_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val data = items[position]
        sp = MyPreferenceManager.getInstance(context)
        holder.orderShopName.text = data.store_name
        holder.orderDescription.text = data.order_note
        // Any language string containing "ar" selects time_ar. The !! throws if getLanguage
        // returns null.
        if (LocaleHelper.getLanguage(context)!!.contains("ar")) {
            holder.timeLbl.text = data.delivery_time.time_ar.toString()
        }else {
            holder.timeLbl.text = data.delivery_time.time_en.toString()
        }


        // load the order image

        RealTimeDataBase.getOrderData(context, data.id, holder.orderImg)

        // distances shown on the row item

        val driverCoordinates: LatLng = currentLatLng
        //from the pickup location
        val pickupCoordinates = LatLng(data.client_lat, data.client_lng)
        //from the delivery location
        val deliveryCoordinates = LatLng(data.delivering_lat, data.delivering_lng)

        // The "pickup" distance uses the order's client coordinates and the "delivery" distance
        // uses its delivering coordinates, both measured from the same driver point.
        getDistance(holder.distanceFromDriverToPickupTxt, driverCoordinates, pickupCoordinates)
        getDistance(holder.distanceFromDriverToDeliveryTxt, driverCoordinates, deliveryCoordinates)

        holder.itemView.setOnClickListener {
            val intent = Intent(holder.itemView.context, OrderChatActivity::class.java)
            intent.putExtra("orderData", items[position])
            holder.itemView.context.startActivity(intent)
        }

        // "pending" shows the orange dot, "canceled" and "delivered" hide it, and any other slug
        // shows the green dot.
        if (data.status_slug.equals("pending") ){
            holder.indicatorImg.background = ContextCompat.getDrawable(context, R.drawable.orange_circle)
            holder.indicatorImg.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.orange_circle))
            holder.indicatorImg.visibility = View.VISIBLE
        } else if (data.status_slug.equals("canceled") || data.status_slug.equals("delivered")) {
            // GONE also removes the dot's space. A recycled holder gets it back because both
            // visible branches set VISIBLE again.
            holder.indicatorImg.visibility = View.GONE
        } else {
            holder.indicatorImg.background = ContextCompat.getDrawable(context, R.drawable.green_circle)
            holder.indicatorImg.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.green_circle))
            holder.indicatorImg.visibility = View.VISIBLE
        }


        // Only a row view with no animation yet gets one, so a recycled view keeps the first
        // animation it was given.
        setAnimation(holder.itemView)
    }


    override fun getItemCount(): Int {
        return items.size
    }

    private fun setAnimation(viewToAnimate: View) {
        if (viewToAnimate.animation == null) {
            val animation = AnimationUtils.loadAnimation(viewToAnimate.context, android.R.anim.fade_in)
            viewToAnimate.animation = animation
        }
    }

    // Shows the distance in km between two points using Android's built-in functions
    fun getDistance(textView: TextView, latLng1: LatLng, latLng2: LatLng){
        // The provider names are only labels; these Locations exist to use distanceTo on the two
        // LatLng points.
        val pointA = Location("point A")
        val pointB = Location("point B")

        pointA.latitude = latLng1.latitude
        pointA.longitude = latLng1.longitude

        pointB.latitude = latLng2.latitude
        pointB.longitude = latLng2.longitude

        // distanceTo gives meters
        val distance = pointA.distanceTo(pointB) / 1000// distance in km

        // distanceTo returns meters as a Float, so 1234 m becomes 1.234 and prints as "1.2" plus
        // the km string. String.format without a Locale uses the device default, so the decimal
        // separator can be a comma.
        textView.text = String.format("%.1f", distance) + " " + context.getString(R.string.km)

    }

}
