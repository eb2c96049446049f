/*
 * Binds CategoryData items into rows that show a localized name, an optional image loaded through
 * Glide, and a background that marks the selected category. Taps go to a listener held in the
 * companion object, which all instances share and each bind overwrites. The listener receives the
 * row's progress layout so it can show loading for that row.
 */
package com.norlafen.appTam_driver.adapters

import android.content.Context
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.norlafen.appTam_driver.R
import com.norlafen.appTam_driver.models.CategoryData
import com.norlafen.appTam_driver.utils.LocaleHelper

class CategoriesAdapter(
    private val items: List<CategoryData>,
    private val context: Context,
    private val btnlistener: categoriesAdapterClickListener
) : RecyclerView.Adapter<CategoriesAdapter.ViewHolder>() {

    /**
     * Every Glide load in this adapter shows the logo placeholder until the image arrives and uses
     * Glide's automatic disk caching.
     */
    private val requestOptions: RequestOptions = RequestOptions().placeholder(R.drawable.logo2)
        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var parentLayout: ConstraintLayout = view.findViewById(R.id.parentLayout)
        var catImg: ImageView = view.findViewById(R.id.catImg)
        var catName: TextView = view.findViewById(R.id.catName)
        var progressLayout: RelativeLayout = view.findViewById(R.id.progressLayout)
        var mProgressBar: ProgressBar = view.findViewById(R.id.mProgressBar)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        mClickListener = btnlistener

        val item = items[position]

        // Any language string containing "ar" selects name_ar, otherwise name_en; a null language
        // throws at the !!.
        if (LocaleHelper.getLanguage(context)!!.contains("ar")) {
            holder.catName.text = item.name_ar
        } else {
            holder.catName.text = item.name_en
        }

        // Null and empty image strings both hide the image view instead of loading. Visibility is
        // set in both branches because a recycled row may carry either state.
        if (!item.image.isNullOrEmpty()) {
            Glide.with(holder.itemView.context)
                .setDefaultRequestOptions(requestOptions)
                .load(item.image)
                .into(holder.catImg)
            holder.catImg.visibility = View.VISIBLE
        } else {
            holder.catImg.visibility = View.GONE
        }

        // Tints the progress spinner with toolbarColor, and this is redone on each bind because
        // the holder may be new or recycled.
        holder.mProgressBar.indeterminateDrawable.setColorFilter(
            ContextCompat.getColor(context, R.color.toolbarColor),
            PorterDuff.Mode.SRC_IN
        )

        // Both branches use white text, so only the background drawable tells selected rows from
        // unselected ones.
        if (item.selected) {
            holder.parentLayout.background =
                ContextCompat.getDrawable(context, R.drawable.ic_category_selected_bg)
            holder.catName.setTextColor(ContextCompat.getColor(context, R.color.whiteColor))


        } else {
            holder.parentLayout.background =
                ContextCompat.getDrawable(context, R.drawable.ic_category_non_selected_bg)
            // The progress layout is hidden only for unselected rows; a selected row keeps
            // whatever visibility it already had, such as one the listener turned on.
            holder.progressLayout.visibility = View.GONE
            holder.catName.setTextColor(ContextCompat.getColor(context, R.color.whiteColor))

        }

        holder.itemView.setOnClickListener {
            // Passes the bind-time position and this row's progressLayout view to onBtnClick.
            if (mClickListener != null) mClickListener?.onBtnClick(position,holder.progressLayout)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.category_row_item, parent, false)
        return ViewHolder(v)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    interface categoriesAdapterClickListener {
        fun onBtnClick(position: Int,view: View)
    }

    companion object {
        var mClickListener: categoriesAdapterClickListener? = null
    }

    private fun setAnimation(viewToAnimate: View) {
        if (viewToAnimate.animation == null) {
            val animation = AnimationUtils.loadAnimation(viewToAnimate.context, android.R.anim.fade_in)
            viewToAnimate.animation = animation
        }
    }
}
