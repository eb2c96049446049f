/*
 * Shows each string of the given list in one hours_row_item row, in list order. The strings appear
 * exactly as passed, with no parsing or formatting, and the row count is the list size.
 */
package com.norlafen.appTam_driver.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.norlafen.appTam_driver.R

/**
 * One line per weekday of a store's opening hours, as the Places details give them.
 */
class HoursAdapter(
    private val items: List<String>,
    private val context: Context
) : RecyclerView.Adapter<HoursAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var hoursTxt: TextView = view.findViewById(R.id.hoursTxt)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // An empty list gives no rows; nothing here adds a placeholder.
        holder.hoursTxt.text = items[position]
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.hours_row_item, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }
}
