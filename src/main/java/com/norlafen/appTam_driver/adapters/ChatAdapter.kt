/*
 * Turns one order's chat messages into RecyclerView rows. Each row holds a layout for the current
 * user and one for the other user, and only one of them is shown. onBindViewHolder picks the side
 * by comparing the sender id with the user id read through MyPreferenceManager. It then fills the
 * text, the avatar, an attached image or static map, and an invoice block, using the Message and
 * the OrderData passed to the constructor. Fixed welcome templates and location keywords in the
 * message text are replaced by string resources. Taps go to the listener held in the companion
 * field mClickListener, which each bind overwrites.
 */
package com.norlafen.appTam_driver.adapters

import android.content.Context
import android.content.res.Resources
import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.norlafen.appTam_driver.R
import com.norlafen.appTam_driver.models.Message
import com.norlafen.appTam_driver.models.OrderData
import com.norlafen.appTam_driver.utils.Constants
import com.norlafen.appTam_driver.utils.MyPreferenceManager

/**
 * The adapter reads items only by index and size and never changes the list. orderData supplies
 * provider.name for the welcome templates and the delivering_lat/lng and client_lat/lng pairs for
 * the map images. btnlistener is written into the companion mClickListener on every bind.
 */
class ChatAdapter(
    private val items: List<Message>,
    private val context: Context,
    private val orderData: OrderData,
    private val btnlistener: ChatAdapterClickListener,
) : RecyclerView.Adapter<ChatAdapter.ViewHolder>() {

    /**
     * Glide defaults shared by every load in this adapter. logo2 shows as the placeholder while a
     * request is pending. DiskCacheStrategy.AUTOMATIC lets Glide decide what to keep on disk based
     * on where the data comes from, such as a remote URL or a local resource.
     */
    private val requestOptions: RequestOptions = RequestOptions()
        .placeholder(R.drawable.logo2)
        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)


    private val bgid: Int = (R.drawable.logo2)

    /**
     * Assigned at the start of each bind and read with !!, so a null preference manager throws
     * inside onBindViewHolder before any view is filled.
     */
    var sp: MyPreferenceManager? = null


    /**
     * Inflates chat_row_item with attachToRoot false because RecyclerView attaches the view
     * itself. Every inflated row contains both sender layouts, and binding hides one of them.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.chat_row_item, parent, false)

        return ViewHolder(v)
    }

    /**
     * Binds in a fixed order: default avatars, image tap listeners, the sender side, text and
     * avatar by message kind, the attached image, the invoice block, the row tap and a last
     * welcome check. Each part sets both its visible and its hidden case because a recycled holder
     * still shows whatever the previous message left in it.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        sp = MyPreferenceManager.getInstance(context)!!
        // This writes to a companion field, so every ChatAdapter instance shares it. Clicks from
        // any row reach the listener of whichever adapter bound a row most recently.
        mClickListener = btnlistener

        val resources: Resources = context.resources
        val options = BitmapFactory.Options()
        // inSampleSize 8 divides each dimension by 8. For example, an 800x800 resource decodes as
        // 100x100, which is 1/64 of the pixels.
        options.inSampleSize = 8 // 1/8 of image size
        val logoId: Int = R.drawable.logo2
        val logoBitmap = BitmapFactory.decodeResource(resources, R.drawable.logo2, options)
        // Both avatars get this circular logo first. A recycled row therefore keeps no earlier
        // sender's picture when the branches below set none, for example when user.image is null
        // or empty.
        val roundedLogo = RoundedBitmapDrawableFactory.create(context.resources, logoBitmap)
        roundedLogo.isCircular = true
        holder.currentUserImg.setImageDrawable(roundedLogo)
        holder.otherUserImg.setImageDrawable(roundedLogo)




        // The lambda captures the position given to this bind and looks up mClickListener only
        // when tapped. The listener gets that index until the row is bound again.
        holder.currentMsgImg.setOnClickListener { mClickListener?.onBtnClick(position) }

        holder.otherMsgImg.setOnClickListener { mClickListener?.onBtnClick(position) }


        // items[position] throws IndexOutOfBoundsException if the list got shorter and no notify
        // call was made on this adapter.
        val message: Message = items[position]
        // Requests logo2 through Glide, cropped to fill the view and then rounded with
        // RoundedCorners(50), a 50-pixel corner radius. Any exception thrown while building the
        // request is caught and ignored.
        try {
            Glide.with(holder.itemView.context!!)
                .setDefaultRequestOptions(requestOptions)
                .load(logoId)
                .transform(CenterCrop(), RoundedCorners(50))
                .into(holder.currentUserImg)
        } catch (e: Exception) {
        }
        try {
            Glide.with(holder.itemView.context!!)
                .setDefaultRequestOptions(requestOptions)
                .load(logoId)
                .transform(CenterCrop(), RoundedCorners(50))
                .into(holder.currentUserImg)
        } catch (e: Exception) {
        }
        // "Tam" marks a delivery location message, "Tam_" a pickup location message
        if (message.user.id == sp!!.getInt(Constants.userID)) {
            // Both layout visibilities are written on every bind because this holder may have
            // shown the other side last time.
            holder.currentLayout.visibility = View.VISIBLE
            holder.otherLayout.visibility = View.GONE
            // A null or empty text skips all text and avatar rules below and goes to the branch
            // that hides the text view.
            if (!message.message.isNullOrEmpty()) {
                // When a provider exists, the text is compared with two fixed welcome templates
                // built around provider.name. Both sides are trimmed, so a stored message with
                // extra leading or trailing spaces still matches.
                if (orderData.provider != null) {
                    if (message.message.trim() == ("Welcome! This is "
                                + orderData.provider.name
                                + " from Tam. I am happy to serve you today, please confirm this order").trim()) {
                        // A matched welcome is shown as R.string.welcomeMsg formatted with
                        // provider.name, so the shown wording comes from resources rather than
                        // from the stored text. The avatar becomes the logo on a white circle.
                        holder.currentMsgTxt.text = context.getString(R.string.welcomeMsg, orderData.provider.name)
                        holder.currentUserImg.setBackground(ContextCompat.getDrawable(context, R.drawable.img_white_bg_circle))
                        holder.currentUserImg.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.logo2))
                    } else if (message.message.trim() == ("اهلا! معك "
                                + orderData.provider.name
                                + " من تم. يسعدني اخدمك اليوم ، ارجو منك تاكد الطلب").trim()) {
                        // Same result when the text matches the Arabic-script template instead of
                        // the English one.
                        holder.currentMsgTxt.text = context.getString(R.string.welcomeMsg, orderData.provider.name)
                        holder.currentUserImg.setBackground(ContextCompat.getDrawable(context, R.drawable.img_white_bg_circle))
                        holder.currentUserImg.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.logo2))
                    } else if (message.user.image.isNullOrEmpty().not()) {
                        // The values "Tam" and "Tam_" in user.image act as markers and get the
                        // logo drawable. Any other non-empty value goes to Glide as an image
                        // source.
                        if (message.user.image == "Tam" ||
                            message.user.image == "Tam_"
                        ) {
                            holder.currentUserImg.setBackground(ContextCompat.getDrawable(context, R.drawable.img_white_bg_circle))
                            holder.currentUserImg.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.logo2))
                        } else {
                            Glide.with(holder.itemView.context!!)
                                .setDefaultRequestOptions(requestOptions)
                                .load(message.user.image)
                                .transform(CenterCrop(), RoundedCorners(50))
                                .into(holder.currentUserImg)
                        }
                    }
                } else if (message.user.image.isNullOrEmpty().not()) {
                    // Without a provider there are no templates to match, so only the
                    // marker-or-image avatar choice runs.
                    if (
                        message.user.image == "Tam" ||
                        message.user.image == "Tam_"
                    ) {
                        holder.currentUserImg.setBackground(ContextCompat.getDrawable(context, R.drawable.img_white_bg_circle))
                        holder.currentUserImg.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.logo2))
                    } else {
                        Glide.with(holder.itemView.context!!)
                            .setDefaultRequestOptions(requestOptions)
                            .load(message.user.image)
                            .transform(CenterCrop(), RoundedCorners(50))
                            .into(holder.currentUserImg)
                    }
                }
                // Exact matches on "Delivery Location", its Arabic-script form or the bare "Tam"
                // show R.string.delivery_location and a map of the delivering point. Because the
                // match is exact, "Delivery Location " with a trailing space falls through to
                // plain text.
                if (message.message == "Delivery Location" || message.message == "موقع التسليم" || message.message == "Tam") {
                    holder.currentMsgTxt.text = context.getString(R.string.delivery_location)
                    holder.currentMsgTxt.visibility = View.VISIBLE
                    // The map request is 600x400 with one blue marker at the delivering point. The
                    // coordinates are joined by their string forms; for example, lat 24.7 and lng
                    // 46.6 give the marker part 24.7,46.6.
                    val mapImg = "https://maps.googleapis.com/maps/api/staticmap?size=600x400&language=ar&markers=color:blue|" +
                            orderData.delivering_lat + "," + orderData.delivering_lng + "&key=YOUR_MAPS_API_KEY"
                    // The map goes into currentMsgImg. The image rule further down decides what
                    // that view finally shows: a non-marker message.image is loaded into the same
                    // view over the map, and a null or empty one hides the view.
                    Glide.with(holder.itemView.context!!)
                        .setDefaultRequestOptions(requestOptions)
                        .load(mapImg)
                        .transform(CenterCrop(), RoundedCorners(50))
                        .into(holder.currentMsgImg)
                    // Location messages get the logo avatar, which replaces any user image
                    // requested above.
                    holder.currentUserImg.setBackground(ContextCompat.getDrawable(context, R.drawable.img_white_bg_circle))
                    holder.currentUserImg.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.logo2))
                } else if (message.message == "Pickup Location" ||
                    message.message == "موقع الاستلام" || message.message == "Tam_"
                ) {
                    // Pickup counterpart of the delivery branch. The marker point comes from
                    // client_lat and client_lng instead.
                    holder.currentMsgTxt.text = context.getString(R.string.pickup_location)
                    holder.currentMsgTxt.visibility = View.VISIBLE
                    val mapImg = "https://maps.googleapis.com/maps/api/staticmap?size=600x400&language=ar&markers=color:blue|" +
                            orderData.client_lat + "," + orderData.client_lng + "&key=YOUR_MAPS_API_KEY"
                    Glide.with(holder.itemView.context!!)
                        .setDefaultRequestOptions(requestOptions)
                        .load(mapImg)
                        .transform(CenterCrop(), RoundedCorners(50))
                        .into(holder.currentMsgImg)
                    holder.currentMsgImg.setOnClickListener { mClickListener?.onBtnClick(position) }
                    holder.currentUserImg.setBackground(ContextCompat.getDrawable(context, R.drawable.img_white_bg_circle))
                    holder.currentUserImg.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.logo2))
                } else if (message.message == "Tam" && message.image == "Tam") {
                    holder.currentMsgTxt.text = context.getString(R.string.delivery_location)
                    holder.currentMsgTxt.visibility = View.VISIBLE
                    val mapImg = "https://maps.googleapis.com/maps/api/staticmap?size=600x400&language=ar&markers=color:blue|" +
                            orderData.delivering_lat + "," + orderData.delivering_lng + "&key=YOUR_MAPS_API_KEY"
                    Glide.with(holder.itemView.context!!)
                        .setDefaultRequestOptions(requestOptions)
                        .load(mapImg)
                        .transform(CenterCrop(), RoundedCorners(50))
                        .into(holder.currentMsgImg)
                    holder.currentUserImg.setBackground(ContextCompat.getDrawable(context, R.drawable.img_white_bg_circle))
                    holder.currentUserImg.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.logo2))
                } else if (message.message == "Tam_" && message.image == "Tam_") {
                    holder.currentMsgTxt.text = context.getString(R.string.pickup_location)
                    holder.currentMsgTxt.visibility = View.VISIBLE
                    val mapImg = "https://maps.googleapis.com/maps/api/staticmap?size=600x400&language=ar&markers=color:blue|" +
                            orderData.client_lat + "," + orderData.client_lng + "&key=YOUR_MAPS_API_KEY"
                    Glide.with(holder.itemView.context!!)
                        .setDefaultRequestOptions(requestOptions)
                        .load(mapImg)
                        .transform(CenterCrop(), RoundedCorners(50))
                        .into(holder.currentMsgImg)
                    holder.currentMsgImg.setOnClickListener { mClickListener?.onBtnClick(position) }
                    holder.currentUserImg.setBackground(ContextCompat.getDrawable(context, R.drawable.img_white_bg_circle))
                    holder.currentUserImg.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.logo2))
                } else {
                    // Any other text is first shown as stored, and then the welcome templates are
                    // checked again. A welcome message therefore still ends with the resource text
                    // after this assignment.
                    holder.currentMsgTxt.text = message.message
                    holder.currentMsgTxt.visibility = View.VISIBLE
                    if (orderData.provider != null) {
                        if (message.message.trim() == ("Welcome! This is "
                                    + orderData.provider.name
                                    + " from Tam. I am happy to serve you today, please confirm this order").trim()) {
                            holder.currentMsgTxt.text = context.getString(R.string.welcomeMsg, orderData.provider.name)
                            holder.currentUserImg.setBackground(ContextCompat.getDrawable(context, R.drawable.img_white_bg_circle))
                            holder.currentUserImg.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.logo2))
                        } else if (message.message.trim() == ("اهلا! معك "
                                    + orderData.provider.name
                                    + " من تم. يسعدني اخدمك اليوم ، ارجو منك تاكد الطلب").trim()) {
                            holder.currentMsgTxt.text = context.getString(R.string.welcomeMsg, orderData.provider.name)
                            holder.currentUserImg.setBackground(ContextCompat.getDrawable(context, R.drawable.img_white_bg_circle))
                            holder.currentUserImg.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.logo2))
                        } else {
                            holder.currentMsgTxt.text = message.message
                        }
                    } else {
                        holder.currentMsgTxt.text = message.message
                    }
                }
            } else {
                // Null or empty text hides the text view, so a recycled row does not show the
                // previous message's text.
                holder.currentMsgTxt.visibility = View.GONE
            }
            // A real image is one that is non-empty and not a marker. It is loaded into the
            // message image view, which is then shown and made tappable.
            if (message.image.isNullOrEmpty().not() && message.image != "Tam" && message.image != "Tam_") {
                Glide.with(holder.itemView.context!!)
                    .setDefaultRequestOptions(requestOptions)
                    .load(message.image)
                    .transform(CenterCrop(), RoundedCorners(50))
                    .into(holder.currentMsgImg)
                holder.currentMsgImg.visibility = View.VISIBLE
                holder.currentMsgImg.setOnClickListener { mClickListener?.onBtnClick(position) }

            } else {
                // Reached for a null, empty or marker image. Null or empty hides the view, while
                // "Tam" or "Tam_" keeps it visible with the map loaded above. For example, text
                // "Pickup Location" with image "Tam_" shows the client-point map.
                if (message.image != "Tam" && message.image != "Tam_") {
                    holder.currentMsgImg.visibility = View.GONE
                } else {
                    holder.currentMsgImg.visibility = View.VISIBLE
                }
            }

            // A positive purchases value marks an invoice message. Its text is replaced by
            // R.string.issueInvoice__ and the bill rows show Double.toString values, for example
            // 12.5 gives "12.5" and 10.0 gives "10.0". A null or zero purchases value hides the
            // bill rows, which a recycled holder may still show.
            if (message.purchases != null && message.purchases > 0.0) {
                holder.currentMsgTxt.text = context.getString(R.string.issueInvoice__)
                holder.currentBillInfo.visibility = View.VISIBLE
                holder.currentBillPurchasesTxt.text = message.purchases.toString()
                holder.currentBillDeliveryTxt.text = message.deliveryFees.toString()
                holder.currentBillVatTxt.text = message.tax.toString()
                holder.currentBillTotalTxt.text = message.total.toString()
            } else {
                holder.currentBillInfo.visibility = View.GONE
            }
        } else {
            // The other-user side mirrors the visibility handling of the current side.
            holder.otherLayout.visibility = View.VISIBLE
            holder.currentLayout.visibility = View.GONE
            if (!message.message.isNullOrEmpty()) {
                if (orderData.provider != null) {
                    // The welcome and avatar rules match the current side but write to otherMsgTxt
                    // and otherUserImg.
                    if (message.message.trim() == ("Welcome! This is "
                                + orderData.provider.name
                                + " from Tam. I am happy to serve you today, please confirm this order").trim()) {
                        holder.otherMsgTxt.text = context.getString(R.string.welcomeMsg, orderData.provider.name)
                        holder.otherUserImg.setBackground(ContextCompat.getDrawable(context, R.drawable.img_white_bg_circle))
                        holder.otherUserImg.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.logo2))
                    } else if (message.message.trim() == ("اهلا! معك "
                                + orderData.provider.name
                                + " من تم. يسعدني اخدمك اليوم ، ارجو منك تاكد الطلب").trim()) {
                        holder.otherMsgTxt.text = context.getString(R.string.welcomeMsg, orderData.provider.name)
                        holder.otherUserImg.setBackground(ContextCompat.getDrawable(context, R.drawable.img_white_bg_circle))
                        holder.otherUserImg.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.logo2))
                    } else if (message.user.image.isNullOrEmpty().not()) {
                        if (message.user.image == "Tam" ||
                            message.user.image == "Tam_"
                        ) {
                            holder.otherUserImg.setBackground(ContextCompat.getDrawable(context, R.drawable.img_white_bg_circle))
                            holder.otherUserImg.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.logo2))
                        } else {
                            Glide.with(holder.itemView.context!!)
                                .setDefaultRequestOptions(requestOptions)
                                .load(message.user.image)
                                .transform(CenterCrop(), RoundedCorners(50))
                                .into(holder.otherUserImg)
                        }
                    }
                } else if (message.user.image.isNullOrEmpty().not()) {
                    if (
                        message.user.image == "Tam" ||
                        message.user.image == "Tam_"
                    ) {
                        holder.otherUserImg.setBackground(ContextCompat.getDrawable(context, R.drawable.img_white_bg_circle))
                        holder.otherUserImg.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.logo2))
                    } else {
                        Glide.with(holder.itemView.context!!)
                            .setDefaultRequestOptions(requestOptions)
                            .load(message.user.image)
                            .transform(CenterCrop(), RoundedCorners(50))
                            .into(holder.otherUserImg)
                    }
                }
                // Checks run in a different order from the current side. The bare "Tam" or "Tam_"
                // counts as a location only when message.image holds the same marker. For example,
                // text "Tam" with a null image falls through to the final else and shows the
                // literal text "Tam", while on the current side it would show the delivery map.
                if (message.message == "Tam" && message.image == "Tam") {
                    holder.otherMsgTxt.text = context.getString(R.string.delivery_location)
                    holder.otherMsgTxt.visibility = View.VISIBLE
                    val mapImg = "https://maps.googleapis.com/maps/api/staticmap?size=600x400&language=ar&markers=color:blue|" +
                            orderData.delivering_lat + "," + orderData.delivering_lng + "&key=YOUR_MAPS_API_KEY"
                    Glide.with(holder.itemView.context!!)
                        .setDefaultRequestOptions(requestOptions)
                        .load(mapImg)
                        .transform(CenterCrop(), RoundedCorners(50))
                        .into(holder.otherMsgImg)
                    holder.otherUserImg.setBackground(ContextCompat.getDrawable(context, R.drawable.img_white_bg_circle))
                    holder.otherUserImg.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.logo2))
                    // The map is made tappable here. The listener receives the position captured
                    // at this bind.
                    holder.otherMsgImg.setOnClickListener { mClickListener?.onBtnClick(position) }

                } else if (message.message == "Tam_" && message.image == "Tam_") {
                    holder.otherMsgTxt.text = context.getString(R.string.pickup_location)
                    holder.otherMsgTxt.visibility = View.VISIBLE
                    val mapImg = "https://maps.googleapis.com/maps/api/staticmap?size=600x400&language=ar&markers=color:blue|" +
                            orderData.client_lat + "," + orderData.client_lng + "&key=YOUR_MAPS_API_KEY"
                    Glide.with(holder.itemView.context!!)
                        .setDefaultRequestOptions(requestOptions)
                        .load(mapImg)
                        .transform(CenterCrop(), RoundedCorners(50))
                        .into(holder.otherMsgImg)
                    holder.otherUserImg.setBackground(ContextCompat.getDrawable(context, R.drawable.img_white_bg_circle))
                    holder.otherUserImg.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.logo2))
                    holder.otherMsgImg.setOnClickListener { mClickListener?.onBtnClick(position) }

                } else if (message.message == "Delivery Location" || message.message == "موقع التسليم") {
                    holder.otherMsgTxt.text = context.getString(R.string.delivery_location)
                    holder.otherMsgTxt.visibility = View.VISIBLE
                    val mapImg = "https://maps.googleapis.com/maps/api/staticmap?size=600x400&language=ar&markers=color:blue|" +
                            orderData.delivering_lat + "," + orderData.delivering_lng + "&key=YOUR_MAPS_API_KEY"
                    Glide.with(holder.itemView.context!!)
                        .setDefaultRequestOptions(requestOptions)
                        .load(mapImg)
                        .transform(CenterCrop(), RoundedCorners(50))
                        .into(holder.otherMsgImg)
                    holder.otherUserImg.setBackground(ContextCompat.getDrawable(context, R.drawable.img_white_bg_circle))
                    holder.otherUserImg.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.logo2))
                    holder.otherMsgImg.setOnClickListener { mClickListener?.onBtnClick(position) }

                } else if (message.message == "Pickup Location" ||
                    message.message == "موقع الاستلام"
                ) {
                    // Pickup keywords show R.string.pickup_location and a map at client_lat and
                    // client_lng.
                    holder.otherMsgTxt.text = context.getString(R.string.pickup_location)
                    holder.otherMsgTxt.visibility = View.VISIBLE
                    val mapImg = "https://maps.googleapis.com/maps/api/staticmap?size=600x400&language=ar&markers=color:blue|" +
                            orderData.client_lat + "," + orderData.client_lng + "&key=YOUR_MAPS_API_KEY"
                    Glide.with(holder.itemView.context!!)
                        .setDefaultRequestOptions(requestOptions)
                        .load(mapImg)
                        .transform(CenterCrop(), RoundedCorners(50))
                        .into(holder.otherMsgImg)
                    holder.otherUserImg.setBackground(ContextCompat.getDrawable(context, R.drawable.img_white_bg_circle))
                    holder.otherUserImg.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.logo2))
                    holder.otherMsgImg.setOnClickListener { mClickListener?.onBtnClick(position) }
                } else {
                    // Plain text path. The stored text is shown, and a welcome template match
                    // replaces it with the resource text and the logo avatar.
                    holder.otherMsgTxt.text = message.message
                    holder.otherMsgTxt.visibility = View.VISIBLE
                    if (orderData.provider != null) {
                        if (message.message.trim() == ("Welcome! This is "
                                    + orderData.provider.name
                                    + " from Tam. I am happy to serve you today, please confirm this order").trim()) {
                            holder.otherMsgTxt.text = context.getString(R.string.welcomeMsg, orderData.provider.name)
                            holder.otherUserImg.setBackground(ContextCompat.getDrawable(context, R.drawable.img_white_bg_circle))
                            holder.otherUserImg.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.logo2))
                        } else if (message.message.trim() == ("اهلا! معك "
                                    + orderData.provider.name
                                    + " من تم. يسعدني اخدمك اليوم ، ارجو منك تاكد الطلب").trim()) {
                            holder.otherMsgTxt.text = context.getString(R.string.welcomeMsg, orderData.provider.name)
                            holder.otherUserImg.setBackground(ContextCompat.getDrawable(context, R.drawable.img_white_bg_circle))
                            holder.otherUserImg.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.logo2))
                        } else if (message.message != "Delivery Location" &&
                            message.message != "موقع التسليم"
                        ) {
                            holder.otherMsgTxt.text = message.message
                        } else {
                            holder.otherMsgTxt.text = context.getString(R.string.delivery_location)
                            holder.otherMsgTxt.visibility = View.VISIBLE
                            holder.otherUserImg.setBackground(ContextCompat.getDrawable(context, R.drawable.img_white_bg_circle))
                            holder.otherUserImg.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.logo2))
                        }
                    } else if (message.message != "Delivery Location" &&
                        message.message != "موقع التسليم"
                    ) {
                        holder.otherMsgTxt.text = message.message
                    } else {
                        holder.otherMsgTxt.text = context.getString(R.string.delivery_location)
                        holder.otherMsgTxt.visibility = View.VISIBLE
                        holder.otherUserImg.setBackground(ContextCompat.getDrawable(context, R.drawable.img_white_bg_circle))
                        holder.otherUserImg.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.logo2))
                    }

                }
            } else {
                // Null or empty text hides the other-side text view for the same recycling reason
                // as on the current side.
                holder.otherMsgTxt.visibility = View.GONE
            }
            // Same image rule as the current side. A non-marker, non-empty image is loaded, shown
            // and made tappable.
            if (message.image.isNullOrEmpty().not() && message.image != "Tam" && message.image != "Tam_") {
                Glide.with(holder.itemView.context!!)
                    .setDefaultRequestOptions(requestOptions)
                    .load(message.image)
                    .transform(CenterCrop(), RoundedCorners(50))
                    .into(holder.otherMsgImg)
                holder.otherMsgImg.visibility = View.VISIBLE
                holder.otherMsgImg.setOnClickListener { mClickListener?.onBtnClick(position) }

            } else {
                // Null or empty hides the view, and a marker keeps it visible with the map loaded
                // above.
                if (message.image != "Tam" && message.image != "Tam_") {
                    holder.otherMsgImg.visibility = View.GONE

                } else {
                    holder.otherMsgImg.visibility = View.VISIBLE
                }
            }

            // Same invoice rule as the current side, applied to the other-side bill views.
            if (message.purchases != null && message.purchases > 0.0) {
                holder.otherMsgTxt.text = context.getString(R.string.issueInvoice__)
                holder.otherBillInfo.visibility = View.VISIBLE
                holder.otherBillPurchasesTxt.text = message.purchases.toString()
                holder.otherBillDeliveryTxt.text = message.deliveryFees.toString()
                holder.otherBillVatTxt.text = message.tax.toString()
                holder.otherBillTotalTxt.text = message.total.toString()
            } else {
                holder.otherBillInfo.visibility = View.GONE
            }
        }
        // Tapping the row reports the bind-time position only when message.image is non-empty.
        // That includes the "Tam" and "Tam_" markers, so image rows and marker location rows
        // respond, while rows with a null or empty image ignore the tap.
        holder.itemView.setOnClickListener {
            if (!message.image.isNullOrEmpty()) {
                if (mClickListener != null)
                    mClickListener!!.onBtnClick(position)
            }
        }
        // Runs after both sides are filled. A welcome message in either template sets the logo on
        // both avatars, the hidden one included. An empty text cannot match because each template
        // contains fixed words around the provider name.
        if (message.message != null && orderData.provider != null) {
            if (message.message.trim() == ("Welcome! This is "
                        + orderData.provider.name
                        + " from Tam. I am happy to serve you today, please confirm this order").trim()) {
                holder.currentUserImg.setBackground(ContextCompat.getDrawable(context, R.drawable.img_white_bg_circle))
                holder.currentUserImg.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.logo2))
                holder.otherUserImg.setBackground(ContextCompat.getDrawable(context, R.drawable.img_white_bg_circle))
                holder.otherUserImg.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.logo2))
            } else if (message.message.trim() == ("اهلا! معك "
                        + orderData.provider.name
                        + " من تم. يسعدني اخدمك اليوم ، ارجو منك تاكد الطلب").trim()) {
                holder.currentUserImg.setBackground(ContextCompat.getDrawable(context, R.drawable.img_white_bg_circle))
                holder.currentUserImg.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.logo2))
                holder.otherUserImg.setBackground(ContextCompat.getDrawable(context, R.drawable.img_white_bg_circle))
                holder.otherUserImg.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.logo2))
            }
        }

    }

    /**
     * The count is read from items on every call, so list changes must be followed by a
     * notify call on this adapter.
     */
    override fun getItemCount(): Int {
        return items.size
    }

    private fun setAnimation(viewToAnimate: View) {
        if (viewToAnimate.animation == null) {
            viewToAnimate.animation = AnimationUtils.loadAnimation(viewToAnimate.context, android.R.anim.fade_in)
        }
    }

    /**
     * Looks up every child view once, when the holder is created, so each bind only sets values.
     * Both the current and the other groups exist in every row.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        var currentLayout: LinearLayout = view.findViewById(R.id.currentLayout)
        var currentUserImg: ImageView = view.findViewById(R.id.currentUserImg)
        var currentMsgImg: ImageView = view.findViewById(R.id.currentMsgImg)
        var currentMsgTxt: TextView = view.findViewById(R.id.currentMsgTxt)

        /**
         * The four bill text views sit inside this block, and the invoice rule shows or hides the
         * block as a whole.
         */
        var currentBillInfo: LinearLayout = view.findViewById(R.id.currentBillInfo)
        var currentBillPurchasesTxt: TextView = view.findViewById(R.id.currentBillPurchasesTxt)
        var currentBillDeliveryTxt: TextView = view.findViewById(R.id.currentBillDeliveryTxt)
        var currentBillVatTxt: TextView = view.findViewById(R.id.currentBillVatTxt)
        var currentBillTotalTxt: TextView = view.findViewById(R.id.currentBillTotalTxt)

        var currentUserLayout: RelativeLayout = view.findViewById(R.id.currentUserLayout)

        var otherLayout: LinearLayout = view.findViewById(R.id.otherLayout)
        var otherMsgImg: ImageView = view.findViewById(R.id.otherMsgImg)
        var otherUserImg: ImageView = view.findViewById(R.id.otherUserImg)
        var otherMsgTxt: TextView = view.findViewById(R.id.otherMsgTxt)

        var otherBillInfo: LinearLayout = view.findViewById(R.id.otherBillInfo)
        var otherBillPurchasesTxt: TextView = view.findViewById(R.id.otherBillPurchasesTxt)
        var otherBillDeliveryTxt: TextView = view.findViewById(R.id.otherBillDeliveryTxt)
        var otherBillVatTxt: TextView = view.findViewById(R.id.otherBillVatTxt)
        var otherBillTotalTxt: TextView = view.findViewById(R.id.otherBillTotalTxt)

        var otherUserLayout: RelativeLayout = view.findViewById(R.id.otherUserLayout)


    }

    /**
     * Holds the click target shared by all adapter instances. Every bind writes btnlistener into
     * it, and every tap lambda reads it through a safe call when tapped.
     */
    companion object {
        var mClickListener: ChatAdapterClickListener? = null
    }

    /**
     * Receives the adapter position captured when the row was bound. It is called from taps on the
     * message images and on rows whose message.image is non-empty.
     */
    interface ChatAdapterClickListener {
        fun onBtnClick(position: Int)
    }
}
