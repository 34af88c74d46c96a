/*
 * Covers the home screen's two settings rows and their choice dialogs. Row text comes from the
 * adapter reading AppPrefs. Clicking a row opens a single-choice AlertDialog, and picking a sound
 * sends a play intent that AppRun records. The positive button stores the pick and the negative
 * one drops it. Both prefs are set to 0 before each test, so each starts from the first sound and
 * the five-minute duration. The last two tests start a session to show that the stored duration
 * and sound are the ones used.
 */
package com.belletor.meditate

import android.content.DialogInterface
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.belletor.meditate.widget.CountDownView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SessionConfigTest {
    private lateinit var run: AppRun
    private val prefs get() = AppPrefs.getInstance(run.activity.applicationContext)
    private val list get() = run.activity.findViewById<ListView>(R.id.session_config)!!

    @Before
    fun setUp() {
        run = AppRun()
        prefs.sessionSound = 0
        prefs.sessionDuration = 0
    }

    @After
    fun tearDown() = run.close()

    /**
     * A fresh view per call binds from the prefs, so it shows a change without
     * notifyDataSetChanged.
     */
    private fun row(position: Int) =
            list.adapter.getView(position, null, list).findViewById<TextView>(android.R.id.text2)!!.text.toString()

    private fun openChooser(position: Int): AlertDialog {
        // The row's position also serves as its id.
        list.performItemClick(list.getChildAt(position), position, position.toLong())
        run.idle()
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun AlertDialog.pick(position: Int) {
        // Clicking a dialog item checks it and, in the sound dialog, starts a preview.
        listView.performItemClick(listView.adapter.getView(position, null, listView), position, position.toLong())
        run.idle()
    }

    private fun AlertDialog.press(button: Int) {
        getButton(button).performClick()
        run.idle()
    }

    @Test
    fun rowsShowTheStoredChoices() {
        prefs.sessionSound = 6
        prefs.sessionDuration = 3
        assertEquals("Singing bowl", row(0))
        assertEquals("20 mins", row(1))
    }

    @Test
    fun pickingSoundsPreviewsThemAndSelectStoresTheLast() {
        val dialog = openChooser(0)
        // Eight sounds. The picks below, 2 and 5, are the indian bell and the warm gong.
        assertEquals(8, dialog.listView.adapter.count)
        dialog.pick(2)
        dialog.pick(5)
        assertEquals(listOf(R.raw.indian_bell, R.raw.warm_gong), run.playedSounds)
        assertTrue(run.player!!.isPlaying)

        dialog.press(DialogInterface.BUTTON_POSITIVE)
        // Selecting stops the preview and releases the player, and the row then shows the stored
        // sound.
        assertNull(run.player)
        assertEquals(5, prefs.sessionSound)
        assertEquals("Warm gong", row(0))
    }

    @Test
    fun previewStopsAfterTenSecondsAndOnCancel() {
        val dialog = openChooser(0)
        dialog.pick(1)
        // At nine seconds the preview is still playing. The tenth second stops and releases it.
        run.idle(9000)
        assertTrue(run.player!!.isPlaying)
        run.idle(1000)
        assertNull(run.player)

        dialog.pick(3)
        dialog.press(DialogInterface.BUTTON_NEGATIVE)
        assertNull(run.player)
        // Cancel stops the preview and leaves the stored sound at 0.
        assertEquals(0, prefs.sessionSound)
    }

    @Test
    fun chosenDurationIsStoredAndTimesTheNextSession() {
        val dialog = openChooser(1)
        dialog.pick(2)
        dialog.press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(2, prefs.sessionDuration)
        assertEquals("15 mins", row(1))

        run.click(R.id.timer)
        // One second into 15 minutes leaves 14:59, so the minutes text, the second one drawn,
        // reads 14.
        run.idle(1000)
        assertEquals(CountDownView.STATE_COUNTING, run.activity.findViewById<CountDownView>(R.id.timer)!!.countDownState)
        assertEquals("14", run.drawn(run.activity.findViewById(R.id.timer)!!).first[1])
    }

    @Test
    fun choicesOutOfRangeShowAndUseTheFirstEntries() {
        prefs.sessionSound = -1
        prefs.sessionDuration = 99
        assertEquals("Bell outside", row(0))
        assertEquals("5 mins", row(1))
        val dialog = openChooser(0)
        // Nothing is checked, and INVALID_POSITION is -1, so confirming stores -1 again.
        assertEquals(ListView.INVALID_POSITION, dialog.listView.checkedItemPosition)
        dialog.press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(-1, prefs.sessionSound)
        assertEquals("Bell outside", row(0))

        run.click(R.id.timer)
        run.idle(1000)
        // The session also falls back to the first entries: the first sound, and 5 minutes less
        // one second shows 04.
        assertEquals(R.raw.bell_outside, run.playedSounds.last())
        assertEquals("04", run.drawn(run.activity.findViewById(R.id.timer)!!).first[1])
    }
}
