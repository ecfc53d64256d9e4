/*
 * Backs a list view with title and value text rows, each a map read through keyTitle and keyValue;
 * set replaces all rows at once and asks the list to redraw.
 */
package com.minonex.liao.kline2.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.minonex.liao.kline2.R

class DiagnosticAdapter  : BaseAdapter() {
    companion object {
        const val keyTitle = "title"
        const val keyValue = "value"
    }

    private var rows = mutableListOf<Map<String, String>>()

    override fun getCount(): Int {
        return rows.size
    }

    override fun getItem(position: Int): Map<String, String> {
        return rows[position]
    }

    override fun getItemId(position: Int): Long {
        return 0
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: LayoutInflater.from(parent.context)
            .inflate(R.layout.listitem_text, parent, false)
        view.findViewById<TextView>(R.id.textListItem).text = rows[position][keyTitle]
        view.findViewById<TextView>(R.id.textValue).text = rows[position][keyValue]
        return view
    }

    /**
     * Copies the given rows into the adapter's own list, so later changes to the caller's list
     * show only after set is called again.
     */
    fun set(rows: List<Map<String, String>>) {
        this.rows.clear()
        this.rows.addAll(rows)
        this.notifyDataSetChanged()
    }
}
