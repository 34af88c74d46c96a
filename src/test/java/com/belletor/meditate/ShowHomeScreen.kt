/*
 * Prints a text picture of the home screen right after AppRun starts the activity. It shows the
 * toolbar title, the titles of visible menu items, the timer's drawn text, both lines of each
 * session-config row and whether the ad banner was asked to load.
 */
package com.belletor.meditate

import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.google.android.gms.ads.AdView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Not part of the test run: `mvn -B -q test -Dtest=ShowHomeScreen` starts the app under Robolectric
 * and prints what the home screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class ShowHomeScreen {

    @Test
    fun show() {
        val run = AppRun()
        val activity = run.activity
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)!!
        println("Toolbar: ${toolbar.title}")
        val menu = toolbar.menu
        // Hidden items are dropped, so only what the toolbar would offer is listed.
        println("Menu: " + (0 until menu.size()).map { menu.getItem(it) }.filter { it.isVisible }.joinToString { "${it.title}" })
        println("Timer: " + run.drawn(activity.findViewById(R.id.timer)!!).first.joinToString(" "))
        val list = activity.findViewById<ListView>(R.id.session_config)!!
        for (i in 0 until list.adapter.count) {
            // Passing null as the recycled view makes the adapter build a fresh row for each
            // index, read without attaching it to the list.
            val row = list.adapter.getView(i, null, list)
            println("Row $i: ${row.findViewById<TextView>(android.R.id.text1)!!.text}: ${row.findViewById<TextView>(android.R.id.text2)!!.text}")
        }
        val ad = activity.findViewById<AdView>(R.id.adView)!!
        // With the AdView stub, lastRequest is set by loadAd and cleared by destroy, so a visible
        // banner with a request means the app asked for an ad.
        println("Ad banner: " + if (ad.visibility == View.VISIBLE && ad.lastRequest != null) "ad requested" else "hidden")
        run.close()
    }
}
