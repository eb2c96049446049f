/*
 * Binds each CountryData row to a name and a phone code, choosing the name by the app language
 * from LocaleHelper. The click listener is set again on every bind and reads the holder's position
 * only when tapped, so the reported position follows the row even after it moves.
 */
package com.norlafen.appTam_driver.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.norlafen.appTam_driver.R
import com.norlafen.appTam_driver.models.CountryData
import com.norlafen.appTam_driver.utils.LocaleHelper

/**
 * Lists countries with their phone codes; a tap reports the row's position in the given list.
 */
class CountriesAdapter(
    private val items: List<CountryData>,
    private val context: Context,
    private val btnlistener: countriesAdapterClickListener
) : RecyclerView.Adapter<CountriesAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var countryName: TextView = view.findViewById(R.id.countryName)
        var countryCode: TextView = view.findViewById(R.id.countryCode)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // LocaleHelper.getLanguage(context)!! below throws if no language comes back.
        val country = items[position]
        // Any language containing "ar" shows the Arabic name, every other one the English name.
        if (LocaleHelper.getLanguage(context)!!.contains("ar")) {
            holder.countryName.text = country.name
        } else {
            holder.countryName.text = country.en_name
        }
        holder.countryCode.text = country.phone_code

        holder.itemView.setOnClickListener {
            // adapterPosition is read at tap time; RecyclerView gives -1 (NO_POSITION) if the row
            // has left the adapter, so a listener indexing the list with it would fail.
            btnlistener.onBtnClick(holder.adapterPosition)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.country_row_item, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    interface countriesAdapterClickListener {
        fun onBtnClick(position: Int)
    }
}
