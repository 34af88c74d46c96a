/*
 * Adapts a Couchbase Lite query result into list rows. getCount and getRow read the
 * QueryEnumerator, getItem turns a row's document into a Reflection through fromDocument, and
 * getView fills the platform two-line item with that reflection's text and creation time. The rows
 * are fixed at construction and nothing here replaces them, so fresh query results need a new
 * adapter.
 */
package com.belletor.meditate.data

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.couchbase.lite.QueryEnumerator
import com.couchbase.lite.QueryRow

import org.joda.time.DateTimeZone
import org.joda.time.format.DateTimeFormat

/**
 * Lists the rows of the reflections query, each with the reflection's text and its date.
 */
class ReflectionsAdapter(context: Context, private val rows: QueryEnumerator) : BaseAdapter() {

    override fun getCount(): Int {
        return rows.count
    }

    override fun getItem(position: Int): Reflection? {
        return getRow(position)?.document.fromDocument()
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Null when the position is past the rows, e.g. after the query delivered fewer rows.
     */
    fun getRow(position: Int): QueryRow? {
        return if (position in 0 until rows.count) rows.getRow(position) else null
    }

    /**
     * Reuses convertView when the list hands one back and inflates only for a new row. A null
     * reflection sets null text, which a TextView shows as empty.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val rowView = convertView ?: LayoutInflater.from(parent.context)
                .inflate(android.R.layout.simple_list_item_2, parent, false)
        val reflection = getItem(position)
        rowView.findViewById<TextView>(android.R.id.text1)!!.text = reflection?.text
        // Formats in the device's default zone, so the same stored instant shows different clock
        // times on devices set to different zones.
        rowView.findViewById<TextView>(android.R.id.text2)!!.text = reflection?.created?.toString(
                DateTimeFormat.mediumDateTime().withZone(DateTimeZone.getDefault()))
        return rowView
    }
}
