/*
 * Shows each Rate as one rates_row_item row: the comment text plus a RatingBar set from the
 * numeric rate. Rows are built in onCreateViewHolder and filled by position in onBindViewHolder,
 * and the item count is the list size. Binding adds no click handling and no animation.
 */
package com.norlafen.appTam_driver.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.RatingBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.norlafen.appTam_driver.R
import com.norlafen.appTam_driver.models.Rate

class RatesAdapter(private val items: List<Rate>,
                   private val context: Context
) : RecyclerView.Adapter<RatesAdapter.ViewHolder>() {

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val model = items[position]
        holder.rateComment.text = model.comment
        // Converted to float for the bar, so a rate of 4 shows as 4.0 stars.
        holder.ratingBar.rating = model.rate.toFloat()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.rates_row_item, parent, false))
    }

    override fun getItemCount(): Int {
        return items.size
    }


    /**
     * Looks up the two child views once per inflated row so binds can reuse them.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var ratingBar: RatingBar = view.findViewById(R.id.ratingBar)
        var rateComment: TextView = view.findViewById(R.id.rateComment)
    }

    private fun setAnimation(viewToAnimate: View) {
        if (viewToAnimate.animation == null) {
            viewToAnimate.animation = AnimationUtils.loadAnimation(viewToAnimate.context, android.R.anim.fade_in)
        }
    }

    interface categoriesAdapterClickListener {
        fun onBtnClick(position: Int, view: View?)
    }
}
