/*
 * Adapts a list of store products to a scrolling list whose rows are inflated from one layout. On
 * each bind it fills the name and description in Arabic or English, the price with a currency
 * label, and the image through Glide. It also shows a quantity overlay for bought items, wires row
 * and delete taps to the listener, and attaches a fade-in animation.
 */
package com.norlafen.appTam_driver.adapters

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.norlafen.appTam_driver.R
import com.norlafen.appTam_driver.models.StoreProduct
import com.norlafen.appTam_driver.utils.LocaleHelper

class StoreProductsAdapter(
    private val items: List<StoreProduct>,
    private val context: Context,
    private val btnlistener: StoreProductsAdapterClickListener
) : RecyclerView.Adapter<StoreProductsAdapter.ViewHolder>() {
    /**
     * Row taps go to onBtnClick. The delete layout and the remove button both go to onDeleteClick,
     * each with the bound position and product.
     */
    interface StoreProductsAdapterClickListener {
        fun onBtnClick(childPosition: Int, item: StoreProduct)
        fun onDeleteClick(childPosition: Int, item: StoreProduct)
    }

    class ViewHolder(view: View) :
        RecyclerView.ViewHolder(view) {
        var productName: TextView = view.findViewById(R.id.productName)
        var productDescription: TextView = view.findViewById(R.id.productDescription)
        var productPrice: TextView = view.findViewById(R.id.productPrice)
        var productImg: ImageView = view.findViewById(R.id.productImg)
        var productQuantity: TextView = view.findViewById(R.id.itemQuantity)
        var itemRemoveBtn: ImageButton = view.findViewById(R.id.itemRemoveBtn)
        var overlayLayout: RelativeLayout = view.findViewById(R.id.overlayLayout)
        var deleteRelativeLayout: RelativeLayout = view.findViewById(R.id.deleteRelativeLayout)
    }
    /**
     * Built once per adapter and applied on every bind, so each image request shows the
     * placeholder until loading finishes.
     */
    private val requestOptions: RequestOptions = RequestOptions()
        .placeholder(R.drawable.logo2)
        .diskCacheStrategy(
            DiskCacheStrategy.AUTOMATIC)
    companion object {
        // Shared by all adapter instances; set from the adapter being bound
        var mClickListener: StoreProductsAdapterClickListener? = null
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.store_list_product_row_item, parent, false)
        )
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Every bind overwrites the shared listener, so the rows' clicks below go to this
        // adapter's own listener instead.
        mClickListener = btnlistener
        val product: StoreProduct = items[position]
        // The `!!` throws a NullPointerException if no language is returned.
        val lang: String = LocaleHelper.getLanguage(context)!!
        // A substring test, so "ar" or "ar-SA" selects the Arabic fields and any other value falls
        // back to English.
        if (lang.contains("ar")) {
            holder.productName.text = product.name_ar
            holder.productDescription.text = product.description_ar
        }
        else {
            holder.productName.text = product.name_en
            holder.productDescription.text = product.description_en
        }
        // For example, a price of 12.5 shows as "12.5" followed by a space and the localized
        // R.string.sar text.
        holder.productPrice.text = "${product.price} ${context.getString(R.string.sar) }"
        Glide.with(context).setDefaultRequestOptions(requestOptions)
            .load(product.image).into(holder.productImg)
        // Both conditions are needed: quantity 3 with buy false keeps the overlay hidden. The else
        // branch resets visibility because recycled holders keep the previous row's state.
        if(product.quantity > 0 && product.buy){
            holder.overlayLayout.visibility = View.VISIBLE
            holder.productQuantity.text = product.quantity.toString()
        }
        else{
            holder.overlayLayout.visibility = View.GONE
        }
        // The position captured here is the one given to this bind, not a value looked up at click
        // time.
        holder.itemView.setOnClickListener {
            btnlistener.onBtnClick(position,product)
        }
        holder.deleteRelativeLayout.setOnClickListener {
            btnlistener.onDeleteClick(position,product)
        }
        holder.itemRemoveBtn.setOnClickListener {
            btnlistener.onDeleteClick(position,product)
        }
        setAnimation(holder.itemView)
    }
    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Attaches an animation only when the view has none, so a recycled view that is bound again
     * keeps its existing one instead of getting a new one.
     */
    private fun setAnimation(viewToAnimate: View) {
        if (viewToAnimate.animation == null) {
            val animation =
                AnimationUtils.loadAnimation(viewToAnimate.context, android.R.anim.fade_in)
            viewToAnimate.animation = animation
        }
    }
}
