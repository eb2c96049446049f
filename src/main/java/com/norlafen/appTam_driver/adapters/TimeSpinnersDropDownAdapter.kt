/*
 * Supplies the rows of a spinner drop-down from TimeData, showing each entry's Arabic or English
 * label according to the first configured locale. Rows are recycled by keeping an ItemRowHolder in
 * each view's tag.
 */
package com.norlafen.appTam_driver.adapters

import android.content.Context
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.norlafen.appTam_driver.R
import com.norlafen.appTam_driver.models.TimeData
import java.util.Locale

class TimeSpinnersDropDownAdapter (val context : Context, var listItems : List<TimeData>) : BaseAdapter() {

    val mInflater: LayoutInflater = LayoutInflater.from(context)

    override fun getCount(): Int {
        return listItems.size
    }

    /**
     * Every position returns null, so callers must resolve a selection by its position in
     * listItems.
     */
    override fun getItem(position: Int): Any? {
        return null
    }

    override fun getItemId(position: Int): Long {
        return 0
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

        val view: View
        val listRowHolder : ItemRowHolder
        // A row is inflated only when no view is offered for reuse. The holder is then stored in
        // the tag for later reuse.
        if (convertView == null) {

            view = mInflater.inflate(R.layout.view_drop_down_menu, parent, false)
            listRowHolder = ItemRowHolder(view)
            view.tag = listRowHolder
        } else {
            view = convertView
            listRowHolder = view.tag as ItemRowHolder
        }

        val currentLocale: Locale
        // API 24 and up exposes a locale list, and its first entry is used. Older versions have
        // only the single deprecated locale.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            currentLocale = context.resources.configuration.locales[0]
        } else {
            @Suppress("DEPRECATION")
            currentLocale = context.resources.configuration.locale
        }
        var Language= currentLocale.language
        // Any language code containing "ar" selects time_ar. For example, "ar" shows time_ar and
        // "en" shows time_en.
        if (Language.contains("ar")){
            listRowHolder.label.text=listItems[position].time_ar
        }else{
            listRowHolder.label.text=listItems[position].time_en
        }
        return view
    }

    private class ItemRowHolder(row: View?) {

        /**
         * The row must be non-null, because !! throws otherwise.
         */
        val label: TextView = row!!.findViewById(R.id.txtDropDownLabel) as TextView
    }

}
