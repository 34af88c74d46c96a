package com.belletor.meditate.data

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.belletor.meditate.AppPrefs
import com.belletor.meditate.R

/**
 * The home screen's session settings: row 0 the chosen sound, row 1 the chosen duration. Both are
 * read from AppPrefs at every bind, so notifyDataSetChanged shows a new choice.
 */
class SessionConfigAdapter(private val context: Context) : BaseAdapter() {
    /**
     * Loaded once; the stored prefs indexes pick into these arrays.
     */
    private val sounds = context.resources.getStringArray(R.array.sounds)
    private val durations = context.resources.getStringArray(R.array.duration)

    /**
     * Always two rows: sound at 0, duration at 1.
     */
    override fun getCount(): Int {
        return 2
    }

    /**
     * A stored index out of range (-1 when a dialog closed with nothing checked) shows the first
     * entry, the one HomeFragment then uses.
     */
    override fun getItem(position: Int): String {
        val prefs = AppPrefs.getInstance(context.applicationContext)
        // E.g. sessionSound 99 with eight sounds shows sounds[0]. An empty array would make the
        // fallback itself throw.
        return if (position == 0) sounds.getOrElse(prefs.sessionSound) { sounds[0] }
        else durations.getOrElse(prefs.sessionDuration) { durations[0] }
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val rowView = convertView ?: LayoutInflater.from(parent.context)
                .inflate(android.R.layout.simple_list_item_2, parent, false)
        // Any position other than 0 is treated as the duration row.
        rowView.findViewById<TextView>(android.R.id.text1)!!
                .setText(if (position == 0) R.string.lbl_choose_sound else R.string.lbl_choose_duration)
        rowView.findViewById<TextView>(android.R.id.text2)!!.text = getItem(position)
        return rowView
    }
}
