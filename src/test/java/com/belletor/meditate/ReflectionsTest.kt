/*
 * Drives the reflections feature end to end through AppRun. It ends a session and writes or
 * refuses a reflection, then checks the list's order and live updates. It also covers the detail
 * screen's formatting, editing, sharing and deletion, and deletion from the list's context menu.
 * Reflections are written straight through DataStore, and screens are reached by menu clicks, item
 * clicks and back presses. Each step is followed by run.idle so posted work and fragment
 * transactions finish before asserting. The store keeps earlier tests' rows, so checks filter by
 * texts the test saved itself.
 */
package com.belletor.meditate

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.text.format.DateFormat
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import com.belletor.meditate.data.DataStore
import com.belletor.meditate.data.Reflection
import com.belletor.meditate.fragment.HomeFragment
import com.belletor.meditate.fragment.ReflectionDetailFragment
import com.belletor.meditate.fragment.ReflectionListFragment
import com.belletor.meditate.fragment.SessionEndFragment
import com.google.firebase.analytics.FirebaseAnalytics
import org.joda.time.DateTimeZone
import org.joda.time.format.DateTimeFormat
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.util.Locale
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ReflectionsTest {
    private lateinit var run: AppRun
    private val activity get() = run.activity
    /**
     * Looked up on each use. The test fails at once if DataStore returns null.
     */
    private val store get() = DataStore.with(activity.applicationContext)!!
    /**
     * Whichever fragment fills the main container now. Its type tells which screen is shown.
     */
    private val screen get() = activity.supportFragmentManager.findFragmentById(R.id.container_fragment)
    private val toolbar get() = activity.findViewById<Toolbar>(R.id.toolbar)!!
    private val list get() = activity.findViewById<ListView>(android.R.id.list)!!

    @Before
    fun setUp() {
        run = AppRun()
        // Index 0 is the five-minute duration, which finishSession waits out.
        AppPrefs.getInstance(activity.applicationContext).sessionDuration = 0
    }

    @After
    fun tearDown() = run.close()

    /** Saved reflections persist for the whole run, so each test's text is its own. */
    private fun save(text: String, daysAhead: Int = 0) = store.saveReflection(Reflection(text).apply {
        // Shifting creation by whole days fixes the newest-first order without waiting real time.
        // Negative values give older reflections.
        created = created.plusDays(daysAhead)
    })

    private fun menu(id: Int) {
        // Fires the item as if picked from the options menu, then lets the resulting fragment
        // changes run.
        shadowOf(activity).clickMenuItem(id)
        run.idle()
    }

    /**
     * Null when no snackbar is showing.
     */
    private fun snackbarText() = activity.findViewById<TextView>(R.id.snackbar_text)?.text?.toString()

    /** The intent the share item's ShareActionProvider was last given. */
    private fun shareIntent(): Intent {
        // ActivityChooserModel is internal to AppCompat, so it is reached by reflection.
        // share_history.xml is ShareActionProvider's default history file, and asking for the same
        // file name returns the model that provider feeds.
        val model: Any = ReflectionHelpers.callStaticMethod(Class.forName("androidx.appcompat.widget.ActivityChooserModel"), "get",
                ClassParameter.from(Context::class.java, activity), ClassParameter.from(String::class.java, "share_history.xml"))
        return ReflectionHelpers.callInstanceMethod(model, "getIntent")
    }

    private fun openList() {
        menu(R.id.action_reflections)
        assertTrue(screen is ReflectionListFragment)
    }

    /** The list's texts in order, of those named, since other tests' reflections are there too. */
    private fun rowTexts(vararg texts: String) =
            (0 until list.adapter.count).map { (list.adapter.getItem(it) as Reflection).text }.filter { it in texts }

    private fun finishSession() {
        // The tap starts the countdown. Five minutes for duration 0, plus two seconds of margin,
        // lets it reach zero and open the session-end screen.
        run.click(R.id.timer)
        run.idle(TimeUnit.MINUTES.toMillis(5) + 2000)
        assertTrue(screen is SessionEndFragment)
        assertEquals("Session End", FirebaseAnalytics.getInstance(activity).currentScreen)
    }

    @Test
    fun emptyReflectionIsRefused() {
        finishSession()
        // With the reflection box left empty, the fab must refuse with a snackbar and stay on this
        // screen.
        run.click(R.id.fab)
        assertEquals(activity.getString(R.string.err_no_reflection_input), snackbarText())
        assertTrue(screen is SessionEndFragment)
        // Share is offered only once there is text to share.
        assertFalse(toolbar.menu.findItem(R.id.action_share).isVisible)

        // Up from session end goes home without saving.
        menu(android.R.id.home)
        assertTrue(screen is HomeFragment)
    }

    @Test
    fun writtenReflectionCanBeSharedAndIsSaved() {
        finishSession()
        // setText fires the text watchers, which show the share item and give the provider a new
        // intent. idle lets any posted update land.
        activity.findViewById<EditText>(R.id.txt_reflection)!!.setText("Calm after the bell")
        run.idle()
        assertTrue(toolbar.menu.findItem(R.id.action_share).isVisible)
        // Only the prefix, the text and a blank line, is checked.
        assertTrue(shareIntent().getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("Calm after the bell\n\n"))
        assertEquals(activity.getString(R.string.msg_share_reflection_subject), shareIntent().getStringExtra(Intent.EXTRA_SUBJECT))

        // The fab saves and goes home. The list then holds exactly one row with this text.
        run.click(R.id.fab)
        assertTrue(screen is HomeFragment)
        openList()
        assertEquals(listOf("Calm after the bell"), rowTexts("Calm after the bell"))
    }

    @Test
    fun listShowsNewestFirstAndFollowsChanges() {
        // Two days and one day back, so newest-first gives newer then older.
        save("older", daysAhead = -2)
        save("newer", daysAhead = -1)
        openList()
        assertEquals("Reflections", FirebaseAnalytics.getInstance(activity).currentScreen)
        // newest is already in the filter though not yet saved, so the same filter serves before
        // and after.
        assertEquals(listOf("newer", "older"), rowTexts("newer", "older", "newest"))

        // Saved while the list is open. The list must pick it up without reopening, and drop it
        // again after the delete.
        val id = save("newest")
        run.idle()
        assertEquals(listOf("newest", "newer", "older"), rowTexts("newer", "older", "newest"))
        store.deleteReflection(id)
        run.idle()
        assertEquals(listOf("newer", "older"), rowTexts("newer", "older", "newest"))
    }

    /**
     * first throws when no row has the text, which fails the test.
     */
    private fun rowOf(text: String) = (0 until list.adapter.count).first { (list.adapter.getItem(it) as Reflection).text == text }

    private fun openDetailOf(text: String): Reflection {
        openList()
        val position = rowOf(text)
        val reflection = list.adapter.getItem(position) as Reflection
        // Goes through the list's item-click path with a freshly bound row view, as a tap would.
        list.performItemClick(list.adapter.getView(position, null, list), position, position.toLong())
        run.idle()
        assertTrue(screen is ReflectionDetailFragment)
        return reflection
    }

    private val detailText get() = activity.findViewById<TextView>(R.id.detail_reflection)!!.text.toString()

    /**
     * In edit mode the detail ScrollView's first child is the EditText that save reads back.
     */
    private fun edit(text: String) {
        menu(R.id.action_edit)
        (activity.findViewById<ScrollView>(R.id.detail_container)!!.getChildAt(0) as EditText).setText(text)
        menu(R.id.action_save)
    }

    @Test
    fun detailShowsTextDateAndTimeOfDay() {
        save("detailed")
        val reflection = openDetailOf("detailed")
        assertEquals("detailed", detailText)
        assertEquals("Reflection-Detail", FirebaseAnalytics.getInstance(activity).currentScreen)
        // Compared in the default zone, the zone the screen's date and time are checked in.
        val created = reflection.created.withZone(DateTimeZone.getDefault())
        assertEquals(created.toString(DateTimeFormat.mediumDate()), toolbar.title)
        // The time line follows the device's 12- or 24-hour setting.
        val timeFormat = if (DateFormat.is24HourFormat(activity)) "HH:mm" else "h:mm a"
        assertEquals(created.toString(timeFormat, Locale.getDefault()),
                activity.findViewById<TextView>(R.id.detail_datetime)!!.text.toString())

        // Up from detail returns to the list, not home.
        menu(android.R.id.home)
        assertTrue(screen is ReflectionListFragment)
    }

    @Test
    fun savedEditIsStoredAndSurvivesCancelledDelete() {
        save("first draft")
        openDetailOf("first draft")
        edit("second draft")
        assertEquals("second draft", detailText)
        // The share intent follows the saved edit, not the text the screen opened with.
        assertTrue(shareIntent().getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("second draft\n\n"))

        // Saving an empty text asks for delete confirmation. Cancelling keeps the last saved text.
        edit("")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        run.idle()
        assertEquals("second draft", detailText)

        // Back on the list, the edit replaced the first draft rather than adding a row.
        activity.onBackPressed()
        run.idle()
        assertEquals(listOf("second draft"), rowTexts("first draft", "second draft"))
    }

    @Test
    fun editsSurviveLeavingTheAppAndReturning() {
        save("before leaving")
        openDetailOf("before leaving")
        edit("saved before leaving")
        // Pause then resume, as leaving the app and coming back does. The saved edit must still
        // show.
        run.controller.pause().resume()
        run.idle()
        assertEquals("saved before leaving", detailText)

        menu(R.id.action_edit)
        val box = activity.findViewById<ScrollView>(R.id.detail_container)!!.getChildAt(0) as EditText
        box.setText("typed before leaving")
        // Unsaved typing in edit mode must survive too, in the same EditText.
        run.controller.pause().resume()
        run.idle()
        assertEquals("typed before leaving", box.text.toString())
    }

    @Test
    fun listLeftForDetailStopsFollowingChangesUntilBack() {
        save("followed")
        openDetailOf("followed")
        // The list fragment stays in the manager under its tag while the detail screen covers it.
        val listScreen = activity.supportFragmentManager.findFragmentByTag(ReflectionListFragment.TAG) as ReflectionListFragment
        val adapter = listScreen.listAdapter
        save("saved while away")
        run.idle()
        // A save while the list is hidden must not give it a new adapter, so the list is no longer
        // following the query.
        assertTrue(adapter === listScreen.listAdapter)

        activity.onBackPressed()
        run.idle()
        save("saved after return")
        run.idle()
        // Both saves must appear after back: the one made while away, picked up on return, and the
        // next one, delivered live. Compared as a set, since the two are saved on the same day.
        assertEquals(setOf("saved while away", "saved after return"), rowTexts("saved while away", "saved after return").toSet())
    }

    @Test
    fun emptiedEditDeletesAfterConfirmation() {
        save("to be emptied")
        openDetailOf("to be emptied")
        edit("")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        run.idle()
        assertTrue(screen is ReflectionListFragment)
        assertEquals(emptyList<String>(), rowTexts("to be emptied"))
    }

    /** Long-presses the row, picks Delete in its context menu and returns the confirmation. */
    private fun deleteFromList(text: String): AlertDialog {
        val position = rowOf(text)
        // Scrolls the row into view first, since only attached children can be long-pressed.
        // getChildAt counts from the first visible row, e.g. position 12 with 10 first visible is
        // child 2.
        list.setSelection(position)
        run.idle()
        list.getChildAt(position - list.firstVisiblePosition).performLongClick()
        run.idle()
        (ShadowDialog.getLatestDialog() as android.app.AlertDialog).listView.performItemClick(null, 0, 0)
        run.idle()
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    @Test
    fun deleteFromListRemovesTheRowAfterConfirmation() {
        save("long pressed")
        openList()
        deleteFromList("long pressed").getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        run.idle()
        assertEquals(emptyList<String>(), rowTexts("long pressed"))
    }

    @Test
    fun failedDeleteFromListShowsError() {
        // Dated about 274 years back, so it sorts after every other saved row in the newest-first
        // list.
        val id = save("gone meanwhile", daysAhead = -100000)
        openList()
        val confirmation = deleteFromList("gone meanwhile")
        // Deleted while the confirmation is open, so confirming finds nothing to delete and must
        // show the delete error.
        store.deleteReflection(id)
        confirmation.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        run.idle()
        assertEquals(activity.getString(R.string.err_reflection_delete), snackbarText())
    }
}
