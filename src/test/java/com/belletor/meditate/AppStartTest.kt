/*
 * Checks the app's cold start under Robolectric. A full HomeActivity setup must bring up the
 * toolbar title, the home fragment with its timer and two-row settings list, and the notification
 * channel. It must also report the Home screen to analytics, start a Fabric kit, set the ad app id
 * and request an ad. AppRater's launch counting must show the rate prompt on the launch that
 * reaches its threshold. Each test builds its own controller and ends with pause, stop and
 * destroy, so teardown callbacks run as on a device.
 */
package com.belletor.meditate

import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.ListView
import androidx.appcompat.widget.Toolbar
import com.belletor.meditate.fragment.HomeFragment
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.firebase.analytics.FirebaseAnalytics
import io.fabric.sdk.android.Fabric
import org.codechimp.apprater.AppRater
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun startShowsHomeScreenWithServicesReady() {
        val controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        // Runs the tasks the start posted to the main looper, so work queued during setup is done
        // before the assertions.
        shadowOf(Looper.getMainLooper()).idle()
        val activity = controller.get()

        assertEquals("Meditate Simply", activity.findViewById<Toolbar>(R.id.toolbar)!!.title)
        assertTrue(activity.supportFragmentManager.findFragmentByTag(HomeFragment.TAG) is HomeFragment)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.timer)!!.visibility)
        // One row for the sound and one for the duration.
        assertEquals(2, activity.findViewById<ListView>(R.id.session_config)!!.adapter.count)
        val notifications = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertNotNull(notifications.getNotificationChannel("com.belletor.meditate.notif-chan1"))
        assertEquals("Home", FirebaseAnalytics.getInstance(activity).currentScreen)
        assertTrue(Fabric.kits.isNotEmpty())
        assertEquals(activity.getString(R.string.admob_unit_id), MobileAds.appId)
        assertNotNull(activity.findViewById<AdView>(R.id.adView)!!.lastRequest)
        controller.pause().stop().destroy()
    }

    @Test
    fun ratePromptShowsOnceLaunchThresholdIsMet() {
        val prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences(AppRater.PREF_FILE, Context.MODE_PRIVATE)
        // Puts AppRater's count two launches short of the prompt and the first launch one day past
        // the waiting period, so only the count holds the prompt back. commit writes at once,
        // before the activity reads the file.
        prefs.edit()
                .putLong(AppRater.KEY_LAUNCHES, AppRater.LAUNCHES_UNTIL_PROMPT - 2L)
                .putLong(AppRater.KEY_FIRST_LAUNCH, System.currentTimeMillis() - TimeUnit.DAYS.toMillis(AppRater.DAYS_UNTIL_PROMPT + 1L))
                .commit()

        val first = Robolectric.buildActivity(HomeActivity::class.java).setup()
        // This start only raises the count to one short, so no dialog yet.
        assertNull(ShadowDialog.getLatestDialog())
        first.pause().stop().destroy()

        val second = Robolectric.buildActivity(HomeActivity::class.java).setup()
        // The second start reaches the threshold, and the dialog must be showing.
        assertTrue(ShadowDialog.getLatestDialog()!!.isShowing)
        second.pause().stop().destroy()
    }
}
