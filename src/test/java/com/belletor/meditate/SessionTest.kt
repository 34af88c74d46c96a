/*
 * Exercises a meditation session from the home-screen timer. Tapping starts the countdown and has
 * MeditatePlayerService loop the chosen sound. The session reacts to audio focus changes, to media
 * keys sent through RemoteControlReceiver or the media session, and to the countdown reaching
 * zero. AppRun relays the service intents and exposes the service's player, so tests check both
 * the CountDownView and the MediaPlayer. Drawing the timer onto a recording Canvas shows which
 * labels and arcs it paints and at what sizes.
 */
package com.belletor.meditate

import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.media.AudioManager
import android.media.session.MediaSessionManager.RemoteUserInfo
import android.support.v4.media.session.MediaSessionCompat
import android.view.KeyEvent
import android.view.View
import androidx.appcompat.widget.Toolbar
import com.belletor.meditate.audio.MeditatePlayerService
import com.belletor.meditate.audio.RemoteControlReceiver
import com.belletor.meditate.fragment.HomeFragment
import com.belletor.meditate.fragment.SessionEndFragment
import com.belletor.meditate.widget.CountDownView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    private lateinit var run: AppRun
    private val timer get() = run.activity.findViewById<CountDownView>(R.id.timer)!!
    private val audioManager get() = run.activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * Listener of the latest focus request, made when a session starts. Tests call it directly to
     * deliver focus changes.
     */
    private val focusListener get() = shadowOf(audioManager).lastAudioFocusRequest.listener

    @Before
    fun setUp() {
        run = AppRun()
        // Index 3 plays gong_bash and duration 0 runs five minutes, as the checks below expect.
        AppPrefs.getInstance(run.activity.applicationContext).sessionSound = 3
        AppPrefs.getInstance(run.activity.applicationContext).sessionDuration = 0
    }

    @After
    fun tearDown() = run.close()

    private fun startSession() {
        run.click(R.id.timer)
        // One second lets the start, the service intent and the first tick run.
        run.idle(1000)
    }

    private fun menuItemVisible(id: Int) =
            run.activity.findViewById<Toolbar>(R.id.toolbar)!!.menu.findItem(id).isVisible

    @Test
    fun tapStartsSessionAndTapAgainStopsIt() {
        startSession()
        assertEquals(CountDownView.STATE_COUNTING, timer.countDownState)
        assertEquals(listOf(R.raw.gong_bash), run.playedSounds)
        assertTrue(run.player!!.isPlaying)
        assertTrue(run.player!!.isLooping)
        // While counting, the settings, reflections and store items are all hidden and the
        // settings list is gone.
        assertFalse(menuItemVisible(R.id.action_settings) || menuItemVisible(R.id.action_reflections) || menuItemVisible(R.id.action_store))
        assertEquals(View.GONE, run.activity.findViewById<View>(R.id.session_config)!!.visibility)

        run.click(R.id.timer)
        assertEquals(CountDownView.STATE_STOPPED, timer.countDownState)
        assertNull(run.player)
        // Stopping gives up audio focus.
        assertNotNull(shadowOf(audioManager).lastAbandonedAudioFocusListener)
        assertEquals(View.VISIBLE, run.activity.findViewById<View>(R.id.session_config)!!.visibility)
        assertTrue(menuItemVisible(R.id.action_settings) && menuItemVisible(R.id.action_reflections) && menuItemVisible(R.id.action_store))
    }

    @Test
    fun focusLossPausesAndGainResumesCountdownAndSound() {
        startSession()
        focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        // Ten minutes, twice the session, pass while paused without ending it.
        run.idle(TimeUnit.MINUTES.toMillis(10))
        assertEquals(CountDownView.STATE_PAUSED, timer.countDownState)
        assertFalse(run.player!!.isPlaying)

        focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        run.idle()
        assertEquals(CountDownView.STATE_COUNTING, timer.countDownState)
        assertTrue(run.player!!.isPlaying)

        focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        // A tap during a transient loss resumes instead of stopping.
        run.click(R.id.timer)
        assertEquals(CountDownView.STATE_COUNTING, timer.countDownState)
        assertTrue(run.player!!.isPlaying)

        // A permanent loss ends the session outright.
        focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
        run.idle()
        assertEquals(CountDownView.STATE_STOPPED, timer.countDownState)
        assertNull(run.player)
    }

    @Test
    fun nextSessionPlaysAfterOneStoppedWhilePaused() {
        startSession()
        focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        run.idle()
        focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
        // The session was paused when focus was lost for good. A new start must still get a
        // playing player.
        run.idle(1000)

        startSession()
        assertTrue(run.player!!.isPlaying)
    }

    @Test
    fun serviceTakesANewSoundAndARestartWithNoIntent() {
        startSession()
        val firstSound = shadowOf(run.player!!).dataSource
        // A second play intent while playing swaps the data source and keeps playing.
        run.activity.startService(Intent(run.activity, MeditatePlayerService::class.java)
                .setAction(MeditatePlayerService.ACTION_PLAY).putExtra(MeditatePlayerService.EXTRA_SOUND, R.raw.warm_gong))
        run.idle()
        assertNotEquals(firstSound, shadowOf(run.player!!).dataSource)
        assertTrue(run.player!!.isPlaying)

        // The system restarts a sticky service with a null intent.
        val restarted = Robolectric.buildService(MeditatePlayerService::class.java).create().get()
        // START_STICKY lets the system restart the service after it is killed. The null intent of
        // that restart must be handled.
        assertEquals(android.app.Service.START_STICKY, restarted.onStartCommand(null, 0, 1))
    }

    @Test
    fun countdownReachingZeroStopsSoundAndOpensSessionEnd() {
        startSession()
        // Five minutes plus one second carries the countdown past zero.
        run.idle(TimeUnit.MINUTES.toMillis(5) + 1000)
        assertNull(run.player)
        assertTrue(run.activity.supportFragmentManager.findFragmentById(R.id.container_fragment) is SessionEndFragment)
    }

    /**
     * Key down by default. The receiver sees a down and an up for each press.
     */
    private fun mediaKey(keyCode: Int, action: Int = KeyEvent.ACTION_DOWN) = Intent(Intent.ACTION_MEDIA_BUTTON)
            .putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(action, keyCode))

    /** One press, key down then key up, and every activity start it makes handed to the home screen. */
    private fun pressThroughReceiver(keyCode: Int) {
        val app = RuntimeEnvironment.getApplication()
        RemoteControlReceiver().onReceive(app, mediaKey(keyCode))
        RemoteControlReceiver().onReceive(app, mediaKey(keyCode, KeyEvent.ACTION_UP))
        // Each activity start the receiver asks for reaches the running activity through newIntent
        // between pause and resume. generateSequence stops at the first null.
        generateSequence { shadowOf(app).nextStartedActivity }.forEach { intent ->
            run.controller.pause().newIntent(intent).resume()
            run.idle(1000)
        }
    }

    @Test
    fun mediaKeysThroughReceiverDriveTheSession() {
        // Play-pause from stopped starts a session.
        pressThroughReceiver(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        assertEquals(CountDownView.STATE_COUNTING, timer.countDownState)
        pressThroughReceiver(KeyEvent.KEYCODE_MEDIA_PAUSE)
        assertEquals(CountDownView.STATE_PAUSED, timer.countDownState)
        pressThroughReceiver(KeyEvent.KEYCODE_MEDIA_PLAY)
        assertEquals(CountDownView.STATE_COUNTING, timer.countDownState)
        pressThroughReceiver(KeyEvent.KEYCODE_MEDIA_STOP)
        assertEquals(CountDownView.STATE_STOPPED, timer.countDownState)
    }

    /** Hands a key to the media session, on the path the system takes with a media button. */
    private fun pressOnMediaSession(keyCode: Int) {
        val fragment = run.activity.supportFragmentManager.findFragmentByTag(HomeFragment.TAG)!!
        val session: MediaSessionCompat = ReflectionHelpers.getField(fragment, "mediaSession")
        // Called by reflection with a caller identity for the android package, as a
        // system-dispatched button would carry.
        ReflectionHelpers.callInstanceMethod<Unit>(session.mediaSession, "dispatchMediaButton",
                ClassParameter.from(RemoteUserInfo::class.java, RemoteUserInfo("android", 0, 0)),
                ClassParameter.from(Intent::class.java, mediaKey(keyCode)))
        run.idle(1000)
    }

    private val minutesShown get() = run.drawn(timer).first[1]

    @Test
    fun mediaSessionKeysDriveTheSessionAfterPauseAndResume() {
        // Pause and resume first, so the media session must still take keys after the activity
        // comes back.
        run.controller.pause().resume()
        pressOnMediaSession(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        assertTrue(run.player!!.isPlaying)
        // About two minutes two seconds are counted in all: one second after the start, these two
        // minutes, and one second after the resume. That leaves 2:58, shown as 02.
        run.idle(TimeUnit.MINUTES.toMillis(2))
        pressOnMediaSession(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        assertEquals(CountDownView.STATE_PAUSED, timer.countDownState)
        assertFalse(run.player!!.isPlaying)
        pressOnMediaSession(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        assertTrue(run.player!!.isPlaying)
        assertEquals("02", minutesShown)

        // Play resumes a paused session from the remaining time and leaves a counting one alone.
        pressOnMediaSession(KeyEvent.KEYCODE_MEDIA_PAUSE)
        pressOnMediaSession(KeyEvent.KEYCODE_MEDIA_PLAY)
        pressOnMediaSession(KeyEvent.KEYCODE_MEDIA_PLAY)
        assertEquals(CountDownView.STATE_COUNTING, timer.countDownState)
        assertTrue(run.player!!.isPlaying)
        assertEquals("02", minutesShown)
        // Resuming reuses the service's player without another play intent, so only the first
        // sound is recorded.
        assertEquals(listOf(R.raw.gong_bash), run.playedSounds)

        pressOnMediaSession(KeyEvent.KEYCODE_MEDIA_STOP)
        pressOnMediaSession(KeyEvent.KEYCODE_MEDIA_PAUSE)
        // After stop, pause changes nothing and the timer shows only START.
        assertEquals(listOf("START"), run.drawn(timer).first)
    }

    @Test
    fun timerDrawsStartCountdownAndResume() {
        // Stopped: one label and one arc.
        assertEquals(listOf("START") to 1, run.drawn(timer))

        startSession()
        val (texts, arcs) = run.drawn(timer)
        // Texts come as separator, minutes, seconds and state. Index 2, the seconds, is skipped
        // since it depends on the exact tick.
        assertEquals(listOf(":", "04", "STOP"), texts.filterIndexed { i, _ -> i != 2 })
        assertEquals(1, arcs)

        focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        // A transient loss pauses, and the state label becomes RESUME.
        assertEquals(listOf("RESUME"), run.drawn(timer).first)
    }

    @Test
    @Config(qualifiers = "xhdpi")
    fun timerSizesAreScaledByDensityOnce() {
        // Scaling twice would give 16, 72 and 160.
        val sizes = mutableListOf<Float>()
        // Records each drawText's text size and each drawArc's stroke width, in draw order.
        val canvas = object : Canvas() {
            override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
                sizes.add(paint.textSize)
            }

            override fun drawArc(oval: RectF, startAngle: Float, sweepAngle: Float, useCenter: Boolean, paint: Paint) {
                sizes.add(paint.strokeWidth)
            }
        }
        // Stopped draws the arc and the START label. Counting draws the arc, then separator,
        // minutes and seconds at the time size, then the state label.
        timer.draw(canvas)
        startSession()
        timer.draw(canvas)
        // 4dp stroke, 18sp state label and 40sp time at density 2.
        assertEquals(listOf(8f, 36f, 8f, 80f, 80f, 80f, 36f), sizes)
    }
}
