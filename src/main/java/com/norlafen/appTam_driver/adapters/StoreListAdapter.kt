/*
 * Lists stores, each labelled in the app language. When a store has products, its row shows a
 * nested vertical list backed by StoreProductsAdapter. Product and delete taps from that nested
 * adapter are forwarded to a companion listener shared by all instances, with the parent row index
 * put in front of the child's arguments. Each bind overwrites that shared listener with
 * btnlistener, and a row fades in when it is bound while it has no animation set.
 */
package com.norlafen.appTam_driver.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.norlafen.appTam_driver.R
import com.norlafen.appTam_driver.models.StoreList
import com.norlafen.appTam_driver.models.StoreProduct
import com.norlafen.appTam_driver.utils.LocaleHelper

class StoreListAdapter(
    private val items: List<StoreList>,
    private val context: Context,
    private val btnlistener: StoreListAdapterClickListener
) : RecyclerView.Adapter<StoreListAdapter.ViewHolder>() {

    interface StoreListAdapterClickListener {
        /**
         * Both callbacks receive the store's row index, the product index reported by the nested
         * adapter, and the product.
         */
        fun onBtnClick(position: Int,childPosition:Int,item:StoreProduct)

        fun onDeleteClick(position: Int,childPosition:Int,item:StoreProduct)
    }


    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var storeListLbl: TextView = view.findViewById(R.id.storeListLbl)
        var productsRecyclerView: RecyclerView = view.findViewById(R.id.productsRecyclerView)

    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        StoreListAdapter.mClickListener = btnlistener

        val list = items[position]

        // The !! throws on a null language, and a substring match on "ar" selects name_ar.
        val languageToLoad  = LocaleHelper.getLanguage(context)!!
        if(languageToLoad.contains("ar"))
        {
            holder.storeListLbl.text = list.name_ar
        }
        else{
            holder.storeListLbl.text = list.name_en
        }
        if(list.products.size >0){

            holder.productsRecyclerView.visibility = View.VISIBLE
            // Every bind creates a new layout manager and a new nested adapter, so a recycled row
            // never shows the previous store's products, and nested scroll position is not kept.
            holder.productsRecyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
            val adapter = StoreProductsAdapter(list.products, context,object : StoreProductsAdapter.StoreProductsAdapterClickListener {
                override fun onBtnClick(childPosition:Int,item:StoreProduct) {
                    if (mClickListener != null) {
                        // For example, a child call onBtnClick(2, item) in a row bound at position
                        // 1 reaches the shared listener as onBtnClick(1, 2, item).
                        mClickListener?.onBtnClick(position, childPosition,item)
                    }
                }

                override fun onDeleteClick(childPosition: Int, item: StoreProduct) {
                    if (mClickListener != null) {
                        mClickListener?.onDeleteClick(position, childPosition,item)
                    }
                }
            })
            holder.productsRecyclerView.adapter = adapter

        }else{
            // Only visibility changes here, so an adapter set by an earlier bind of this holder
            // stays attached while hidden.
            holder.productsRecyclerView.visibility = View.GONE
        }

        // fade_in is loaded only when the row view has no animation set, so an animation already
        // on the view is not replaced.
        setAnimation(holder.itemView)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.store_list_row_item, parent, false)

        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    private fun setAnimation(viewToAnimate: View) {
        // If the bound view wasn't previously displayed on screen, it's animated
        if (viewToAnimate.animation == null) {
            val animation =
                AnimationUtils.loadAnimation(viewToAnimate.context, android.R.anim.fade_in)
            viewToAnimate.animation = animation
        }
    }

    companion object {
        /**
         * This slot is shared by every StoreListAdapter and read by the nested forwarders when a
         * tap happens. It stays null until the first bind.
         */
        var mClickListener: StoreListAdapterClickListener? = null
    }
}
