/*
 * Binds a list of delivery offers into recycler rows. Each row shows the offer price, the
 * provider's name, rating and rounded photo, a localized delivery-time label, and the
 * straight-line distance in kilometres between the order's client and delivering coordinates.
 * Accept and reject taps go through the companion-held listener as a position plus a type code: 1
 * for accept, 0 for reject. That listener lives in the companion object, so every instance of this
 * adapter shares it. Each bind overwrites it with the constructor's listener.
 */
package com.norlafen.appTam_driver.adapters

import android.content.Context
import android.location.Location
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.google.android.gms.maps.model.LatLng
import com.norlafen.appTam_driver.R
import com.norlafen.appTam_driver.models.OrderOffersData
import com.norlafen.appTam_driver.utils.Constants
import com.norlafen.appTam_driver.utils.LocaleHelper
import com.norlafen.appTam_driver.utils.MyPreferenceManager

class OrderOffersAdapter(
        private val items: List<OrderOffersData>,
        private val context: Context,
        private val btnlistener: OrderOffersAdapterClickListener // this variable shared between all items
) : RecyclerView.Adapter<OrderOffersAdapter.ViewHolder>() {

    /**
     * Built once in init and set as the default options for every Glide load. Each provider photo
     * shows the ic_17 placeholder while loading and uses automatic disk caching.
     */
    private val requestOptions: RequestOptions
    var sp: MyPreferenceManager? = null

    init {
        this.requestOptions = RequestOptions()
                .placeholder(R.drawable.ic_17)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var deliveryCostLbl: TextView = view.findViewById(R.id.deliveryCostLbl)
        var deliveryTimeLbl: TextView = view.findViewById(R.id.deliveryTimeLbl)
        var deliveryDistanceLbl: TextView = view.findViewById(R.id.deliveryDistanceLbl)
        var acceptBtn: Button = view.findViewById(R.id.acceptBtn)
        var rejectBtn: Button = view.findViewById(R.id.rejectBtn)

        var mandoobImg: ImageView = view.findViewById(R.id.mandoobImg)
        var mandoobName: TextView = view.findViewById(R.id.mandoobName)
        var mandoobRate: RatingBar = view.findViewById(R.id.mandoobRate)

    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Copies this adapter's listener into the shared companion field that the click handlers
        // below read. The listener of whichever adapter bound most recently is the one every row
        // calls.
        mClickListener = btnlistener
        val data: OrderOffersData = items.get(position)

        sp = MyPreferenceManager.getInstance(context)

        holder.deliveryCostLbl.text = data.price.toString()+" "+context.getString(R.string.sar)

        holder.mandoobName.setText(data.provider.name)
        holder.mandoobRate.setRating(data.provider.rate.toFloat())

        Glide.with(context)
                .setDefaultRequestOptions(requestOptions)
                .load(data.provider.image)
                .transform(CenterCrop(), RoundedCorners(50))
                .into(holder.mandoobImg)

        // Looks up the order's delivery time id in Constants.timesList and picks the Arabic or
        // English label by current language. Each non-matching entry before a match writes the
        // order's own time_ar. If no id matches, or the list is empty, the label ends up as that
        // time_ar.
        if (Constants.timesList.size > 0) {
            for (t in Constants.timesList) {
                if (t.id == data.order.delivery_time.id) {
                    val lang = LocaleHelper.getLanguage(context)!!
                    if (lang.contains("ar")) {
                        holder.deliveryTimeLbl.text = t.time_ar
                    } else {
                        holder.deliveryTimeLbl.text = t.time_en
                    }
                    break
                }else{
                    holder.deliveryTimeLbl.text = data.order.delivery_time.time_ar
                }
            }
        }else{
            holder.deliveryTimeLbl.text = data.order.delivery_time.time_ar
        }

        val pickupCoordinates = LatLng(data.order.client_lat, data.order.client_lng)
        val deliveryCoordinates = LatLng(data.order.delivering_lat, data.order.delivering_lng)



        // getDistance divides the metres from Location.distanceTo by 1000. For example, 1534 m
        // becomes 1.534 and formats as "1.5", using the default locale's decimal separator.
        holder.deliveryDistanceLbl.setText(String.format("%.1f", getDistance(pickupCoordinates, deliveryCoordinates)))


        holder.acceptBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (mClickListener != null) {
                    // Accept disables itself on the first tap, so further taps on this row send no
                    // more accept events, while reject stays enabled. Both handlers report the
                    // position captured at bind time.
                    holder.acceptBtn.isEnabled = false
                    mClickListener?.onBtnClick(position, 1)
                }
            }
        })
        holder.rejectBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (mClickListener != null) {
                    mClickListener?.onBtnClick(position, 0)
                }
            }
        })

        setAnimation(holder.itemView)

    }

    /**
     * Returns the straight-line distance in kilometres between two coordinates, computed with
     * Location objects whose provider strings serve only as labels.
     */
    fun getDistance(latLng1: LatLng, latLng2: LatLng): Float {
        val pointA = Location("point A")
        val pointB = Location("point B")

        pointA.latitude = latLng1.latitude
        pointA.longitude = latLng1.longitude

        pointB.latitude = latLng2.latitude
        pointB.longitude = latLng2.longitude

        return pointA.distanceTo(pointB) / 1000
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.offer_row_item, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Attaches the platform fade-in only when the row view has no animation yet, so a recycled
     * view that still holds one is not given another.
     */
    private fun setAnimation(viewToAnimate: View) {
        if (viewToAnimate.animation == null) {
            val animation = AnimationUtils.loadAnimation(viewToAnimate.context, android.R.anim.fade_in)
            viewToAnimate.animation = animation
        }
    }

    /**
     * type is 1 from the accept button and 0 from the reject button, as wired in onBindViewHolder.
     */
    interface OrderOffersAdapterClickListener {
        fun onBtnClick(position: Int, type: Int)
    }

    companion object {
        var mClickListener: OrderOffersAdapterClickListener? = null
    }
}
