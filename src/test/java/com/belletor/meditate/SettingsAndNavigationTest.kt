/*
 * Drives the options menu under Robolectric and checks the screens it opens. One test opens
 * settings and checks the analytics screen name, the version line and the social buttons. The
 * other opens each of three menu screens and leaves it by both the up item and the back key,
 * expecting the home fragment with its timer each time. Each test gets a fresh AppRun, closed
 * afterwards, and every step idles the main looper so fragment transactions finish before the
 * asserts.
 */
package com.belletor.meditate

import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.view.View
import android.widget.TextView
import com.belletor.meditate.fragment.AppPreferenceFragment
import com.belletor.meditate.fragment.HomeFragment
import com.belletor.meditate.fragment.ReflectionListFragment
import com.belletor.meditate.fragment.StoreFragment
import com.google.firebase.analytics.FirebaseAnalytics
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsAndNavigationTest {
    private lateinit var run: AppRun
    private val activity get() = run.activity
    /**
     * Whatever fragment currently fills the container, read afresh on each access.
     */
    private val screen get() = activity.supportFragmentManager.findFragmentById(R.id.container_fragment)

    @Before
    fun setUp() {
        run = AppRun()
    }

    @After
    fun tearDown() = run.close()

    /**
     * Idling after the click lets the fragment transaction the menu item starts complete before
     * the caller inspects screen.
     */
    private fun menu(id: Int) {
        shadowOf(activity).clickMenuItem(id)
        run.idle()
    }

    private fun clickOpens(buttonId: Int, url: Int) {
        run.click(buttonId)
        // Takes the next intent from Robolectric's record of started activities, so the twitter
        // and facebook checks each read their own intent in turn.
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse(activity.getString(url)), intent.data)
    }

    @Test
    fun settingsShowVersionAndOpenTheSocialPages() {
        menu(R.id.action_settings)
        assertTrue(screen is AppPreferenceFragment)
        assertEquals("Settings", FirebaseAnalytics.getInstance(activity).currentScreen)
        // The expected text is built from the installed package's versionName rather than a fixed
        // string.
        val versionName = activity.packageManager.getPackageInfo(activity.packageName, 0).versionName
        assertEquals("Version $versionName", activity.findViewById<TextView>(R.id.app_version)!!.text.toString())
        clickOpens(R.id.btn_twitter, R.string.url_twitter)
        clickOpens(R.id.btn_facebook, R.string.url_fb)
    }

    @Test
    fun upAndBackReturnHomeFromEachMenuScreen() {
        // Without this package the store menu item shows the Play services dialog and stays on
        // home, as StoreTest.storeNeedsPlayServices checks, so the store screen could not be
        // reached.
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = "com.google.android.gms" })
        val screens = mapOf(R.id.action_settings to AppPreferenceFragment::class.java,
                R.id.action_reflections to ReflectionListFragment::class.java,
                R.id.action_store to StoreFragment::class.java)
        for ((item, type) in screens) {
            // Both ways of leaving are tried for every screen, reopening it before each, giving
            // six round trips in all.
            for (leave in listOf({ menu(android.R.id.home) }, { activity.onBackPressed(); run.idle() })) {
                menu(item)
                assertTrue(type.isInstance(screen))
                leave()
                assertTrue(screen is HomeFragment)
                assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.timer)!!.visibility)
            }
        }
    }
}
