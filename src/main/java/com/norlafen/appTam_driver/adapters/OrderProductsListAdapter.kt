/*
 * Shows an order's products in recycler rows with a localized name, the quantity and a computed
 * line total. Add-quantity and delete taps go to a listener. As in the offers adapter, the
 * listener sits in the companion object, is refreshed on every bind and is read by the click
 * handlers, so all instances share it. The total adds tax and bought addons to the base price,
 * each scaled by quantity.
 */
package com.norlafen.appTam_driver.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.norlafen.appTam_driver.R
import com.norlafen.appTam_driver.models.StoreProduct
import com.norlafen.appTam_driver.utils.LocaleHelper

class OrderProductsListAdapter(
    private val items: List<StoreProduct>,
    private val context: Context,
    private val btnlistener: OrderProductsListAdapterClickListener
) : RecyclerView.Adapter<OrderProductsListAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var productNameTxt: TextView = view.findViewById(R.id.productNameTxt)
        var productPriceTxt: TextView = view.findViewById(R.id.productPriceTxt)
        var quantityTxt: TextView = view.findViewById(R.id.quantityTxt)

        var addQuantityBtn: Button = view.findViewById(R.id.addQuantityBtn)
        var deleteProductBtn: ImageButton = view.findViewById(R.id.deleteProductBtn)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        mClickListener = btnlistener
        val product: StoreProduct = items.get(position)

        // Any language string containing "ar" selects name_ar; every other language shows name_en.
        var lang = LocaleHelper.getLanguage(context)!!

        if (lang.contains("ar")) {
            holder.productNameTxt.text = product.name_ar
        }else{
            holder.productNameTxt.text = product.name_en
        }

        holder.quantityTxt.text = product.quantity.toString()

        // tax is a percentage turned into a fraction, so 15 becomes 0.15. A null tax or null price
        // counts as 0.0.
        val productTaxValue = if (product.tax != null) {
            product.tax.toDouble() / 100.0
        } else {
            0.0
        }
        val productPrice = if (product.price != null) {
            product.price.toDouble()
        } else {
            0.0
        }
        // Sums only addon details marked buy that have a non-null, non-empty price, each
        // multiplied by the product quantity.
        var addonPrice: Double = 0.0
        for (a in product.addons){
            for (ad in a.details){
                if (ad.buy && ad.price != null && ad.price != ""){
                    addonPrice += ad.price.toDouble() * product.quantity.toDouble()
                }
            }
        }
        // For example, price 10, tax 15, quantity 2 and one bought addon at 3 give (10 + 1.5) * 2
        // + 3 * 2 = 29.0. The Double is printed via toString without rounding, then the sar string
        // is appended.
        holder.productPriceTxt.text = (((productPrice + (productTaxValue * productPrice)) * product.quantity.toDouble()) + addonPrice).toString()+" "+context.getString(R.string.sar)

        holder.addQuantityBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (mClickListener != null) {
                    // Passes the bind-time position and product. The adapter itself changes no
                    // quantity; the listener decides what to do.
                    mClickListener?.onBtnClick(position, product)
                }
            }
        })
        holder.deleteProductBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (mClickListener != null) {
                    mClickListener?.onDeleteClick(position, product)
                }
            }
        })
        setAnimation(holder.itemView)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.products_row_item, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    private fun setAnimation(viewToAnimate: View) {
        if (viewToAnimate.animation == null) {
            val animation =
                AnimationUtils.loadAnimation(viewToAnimate.context, android.R.anim.fade_in)
            viewToAnimate.animation = animation
        }
    }

    interface OrderProductsListAdapterClickListener {
        fun onBtnClick(position: Int, item: StoreProduct)
        fun onDeleteClick(position: Int, item: StoreProduct)
    }

    companion object {
        var mClickListener: OrderProductsListAdapterClickListener? = null
    }


}
