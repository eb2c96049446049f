/*
 * Fills RecyclerView rows with orders, showing the order id, store name, note, delivery time in
 * the app language, status, and a name and photo of another party. Which party appears depends on
 * the user type and id read from preferences. onCreateViewHolder inflates order_row_item and the
 * ViewHolder keeps its views. onBindViewHolder fills them, passes the order image view to
 * RealTimeDataBase, sets a click that opens OrderChatActivity with the order, and adds a fade-in
 * animation.
 */
package com.norlafen.appTam_driver.adapters

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.github.ybq.android.spinkit.SpinKitView
import com.norlafen.appTam_driver.R
import com.norlafen.appTam_driver.activites.order.OrderChatActivity
import com.norlafen.appTam_driver.models.OrderData
import com.norlafen.appTam_driver.utils.Constants
import com.norlafen.appTam_driver.utils.LocaleHelper
import com.norlafen.appTam_driver.utils.MyPreferenceManager
import com.norlafen.appTam_driver.utils.RealTimeDataBase
import com.norlafen.appTam_driver.utils.getOrderStatus
import com.udevel.widgetlab.TypingIndicatorView

class OrdersAdapter(private val items: List<OrderData>, private val context: Context): RecyclerView.Adapter<OrdersAdapter.ViewHolder>() {

    /**
     * Assigned from MyPreferenceManager.getInstance at the start of every bind; the non-null
     * asserts below rely on that assignment running first.
     */
    var sp: MyPreferenceManager? = null
    /**
     * Shared defaults for every photo load: a placeholder drawable while loading and automatic
     * disk caching.
     */
    private val requestOptions = RequestOptions()
        .placeholder(R.drawable.ic_17)
        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)


    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val data=items[position]
        sp= MyPreferenceManager.getInstance(context)
        holder.orderId.text="#${data.id}"
        holder.orderShopName.text=data.store_name
        holder.orderDescription.text=data.order_note
        // The language is asserted non-null; any value containing "ar" picks time_ar, anything
        // else time_en. For "ar" the row reads the DeliveryIn string, a space, then time_ar.
        if (LocaleHelper.getLanguage(context)!!.contains("ar")){
            holder.orderTimeDelivery.text=  context.getString(R.string.DeliveryIn)+" "+data.delivery_time.time_ar
        }else{
            holder.orderTimeDelivery.text=  context.getString(R.string.DeliveryIn)+" "+data.delivery_time.time_en
        }

        // getOrderStatus maps the slug to display text, and " >" is appended to it.
        holder.orderStatus.text= getOrderStatus(data.status_slug,context) +" >"

        // A pending order has no assigned party yet, so the spinner and "waiting for offers" text
        // take the place of the photo. Both branches set the status colour and the photo and name
        // visibility, as rows are recycled.
        if(data.status_slug == "pending" ){
            holder.orderStatus.setTextColor(Color.parseColor("#E65100"))
            holder.driverImg.visibility = View.GONE
            holder.driverName.visibility = View.VISIBLE
            holder.driverName.text = context.getString(R.string.waitingOffers)
            holder.spin_kit2.visibility = View.VISIBLE
        }
        else{
            holder.orderStatus.setTextColor(ContextCompat.getColor(context,R.color.greenColor))
            holder.spin_kit2.visibility = View.GONE
            holder.driverImg.visibility = View.VISIBLE
            holder.driverName.visibility = View.VISIBLE

            // Replaced only when a party with an image is found; otherwise this initial value goes
            // to Glide, which shows the placeholder from requestOptions.
            var image = ""
            // A client sees the provider; with no provider, name and photo become INVISIBLE,
            // keeping their space in the row.
            if(sp!!.getString(Constants.userType) == "client"){
                if(data.provider != null) {
                    holder.driverName.text = data.provider.name
                    image = data.provider.image
                }
                else{
                    holder.driverName.visibility = View.INVISIBLE
                    holder.driverImg.visibility = View.INVISIBLE
                }
            }
            else if(sp!!.getString(Constants.userType) == "driver"){
                // A driver whose id matches the order's user id sees the provider; any other
                // driver sees the order's user. A missing name is hidden with GONE, and a missing
                // image leaves the initial image value.
                if(sp!!.getInt(Constants.userID) == data.user.id){
                    if(data.provider != null) {
                        if(data.provider.name != null){holder.driverName.text = data.provider.name}
                        else{holder.driverName.visibility = View.GONE}
                        if (data.provider.image != null) {image = data.provider.image}
                    } else {holder.driverName.visibility = View.GONE}
                }
                else{
                    if(data.user != null){
                        if(data.user.name != null){holder.driverName.text = data.user.name}
                        else{holder.driverName.visibility = View.GONE}
                        if(data.user.image != null){image = data.user.image}
                    }
                    else {holder.driverName.visibility = View.GONE}
                }
            }
            // The photo is centre-cropped, then given corners with a radius of 50 pixels.
            Glide.with(holder.itemView.context)
                .setDefaultRequestOptions(requestOptions)
                .load(image) // image url
                .transform(CenterCrop(), RoundedCorners(50))
                .into(holder.driverImg)
        }

        // Gets the order id and the row's order image view on every bind.
        RealTimeDataBase.getOrderData(context,data.id, holder.orderImg)

        // The listener captures position at bind time, so it opens the order that was bound here.
        holder.itemView.setOnClickListener {
            val context=holder.itemView.context
            val i= Intent(context, OrderChatActivity::class.java)
            // OrderChatActivity reads this under the "orderData" key.
            i.putExtra("orderData", items[position])
            holder.itemView.context.startActivity(i)
        }

        // Runs on every bind, but setAnimation only attaches an animation to a view that has none.
        setAnimation(holder.itemView)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because the RecyclerView adds the row itself.
        val v=LayoutInflater.from(parent.context).inflate(R.layout.order_row_item,parent,false)
        return ViewHolder(v)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    //MyViewHolder
    class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

        /**
         * Each lookup is asserted non-null, so a layout without one of these ids throws when the
         * holder is created.
         */
        var orderId=itemView.findViewById<TextView>(R.id.orderId)!!
        var orderShopName=itemView.findViewById<TextView>(R.id.orderShopName)!!
        var orderDescription=itemView.findViewById<TextView>(R.id.orderDescription)!!
        var orderTimeDelivery=itemView.findViewById<TextView>(R.id.orderTimeDelivery)!!
        var orderStatus=itemView.findViewById<TextView>(R.id.orderStatus)!!
        var driverImg=itemView.findViewById<ImageView>(R.id.driverImg)!!
        var driverName=itemView.findViewById<TextView>(R.id.driverName)!!
        var orderImg=itemView.findViewById<ImageView>(R.id.orderImg)!!
        var typing=itemView.findViewById<TypingIndicatorView>(R.id.typing)!!
        var spin_kit2=itemView.findViewById<SpinKitView>(R.id.spin_kit2)!!
    }

    private fun setAnimation(viewToAnimate: View) {
        // A recycled view that already has an animation keeps it, so the fade-in is attached only
        // once per view.
        if (viewToAnimate.animation == null) {
            viewToAnimate.animation = AnimationUtils.loadAnimation(viewToAnimate.context, android.R.anim.fade_in)
        }
    }

}
