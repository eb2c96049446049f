/*
 * Serves a plain list of strings to a spinner's drop-down, one view_drop_down_menu row per entry
 * showing the string as its label. Rows are recycled through convertView, with an ItemRowHolder
 * kept in each view's tag so the label lookup runs once per inflated row. Only the count and the
 * views carry data.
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
import java.util.Locale

class SpinnersDropDownAdapter constructor(val context: Context, var listItems:List<String>) : BaseAdapter() {
    val mInflater: LayoutInflater
    init {
        this.mInflater = LayoutInflater.from(context)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

        val view: View
        val tHolder: ItemRowHolder
        // A fresh row gets its holder stored in the tag; a recycled row must carry the holder set
        // here, or the cast in the else branch fails.
        if (convertView == null) {
            view = mInflater.inflate(R.layout.view_drop_down_menu, parent, false)
            tHolder = ItemRowHolder(view)
            view?.tag = tHolder
        } else {
            view = convertView
            tHolder = view.tag as ItemRowHolder
        }
        val locale: Locale
        locale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            context.resources.configuration.locales[0]
        } else {
            context.resources.configuration.locale
        }

        tHolder.label.text =listItems[position]

        return view
    }

    /**
     * Every position yields null, and every id is 0, so callers read listItems directly.
     */
    override fun getItem(position: Int): Any? {
        return null
    }

    override fun getItemId(position: Int): Long {
        return 0
    }

    override fun getCount(): Int {
        return listItems.size
    }

    private class ItemRowHolder(row: View?) {
        val label: TextView

        init {
            // The cast throws if the row is null or lacks txtDropDownLabel.
            this.label = row?.findViewById<TextView>(R.id.txtDropDownLabel) as TextView

        }
    }

}
