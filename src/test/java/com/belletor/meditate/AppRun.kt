package com.belletor.meditate

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.media.MediaPlayer
import android.os.Looper
import android.view.View
import com.belletor.meditate.audio.MeditatePlayerService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.util.ReflectionHelpers
import java.time.Duration
import java.util.concurrent.TimeUnit

/**
 * Starts the app as Android does (App, then HomeActivity from the manifest) and hands every
 * intent the app sends to MeditatePlayerService on to one running service, as Android would.
 */
class AppRun {
    /**
     * setup() creates, starts, resumes and shows the activity before any step runs.
     */
    val controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
    val activity: HomeActivity get() = controller.get()
    /**
     * One instance for the whole run, so consecutive intents reach the same service and its
     * player.
     */
    private val service = Robolectric.buildService(MeditatePlayerService::class.java).create()
    /** Every sound the app asked the service to play, in order. */
    val playedSounds = mutableListOf<Int>()

    /** The service's current player, or null when it holds none. */
    val player: MediaPlayer? get() = ReflectionHelpers.getField(service.get(), "mediaPlayer")

    // A sound longer than any session here, since a looping player that ends restarts at once.
    init {
        // 10 hours is 36,000,000 ms, well inside Int.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(TimeUnit.HOURS.toMillis(10).toInt(), 0) }
        // Delivers the intents HomeActivity sent while starting.
        idle()
    }

    /**
     * Order matters. Intents already sent reach the service before the clock moves. Those the
     * timed work sent come next, then anything they posted runs.
     */
    fun idle(millis: Long = 0) {
        val looper = shadowOf(Looper.getMainLooper())
        deliverServiceIntents()
        looper.idleFor(Duration.ofMillis(millis))
        deliverServiceIntents()
        looper.idle()
    }

    fun click(id: Int) {
        // !! fails at once when the id is not in the current layout.
        activity.findViewById<View>(id)!!.performClick()
        idle()
    }

    private fun deliverServiceIntents() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            // Loops until the queue is empty, so intents sent while one is being handled are
            // delivered too.
            val intent = app.nextStartedService ?: return
            // -1 records a play intent that carried no sound.
            if (intent.action == MeditatePlayerService.ACTION_PLAY) playedSounds.add(intent.getIntExtra(MeditatePlayerService.EXTRA_SOUND, -1))
            // Misuse of a player throws, as on a device.
            player?.let { shadowOf(it).invalidStateBehavior = ShadowMediaPlayer.InvalidStateBehavior.EMULATE }
            service.withIntent(intent).startCommand(0, 0)
        }
    }

    /** The texts a view draws, and how many arcs. */
    fun drawn(view: View): Pair<List<String>, Int> {
        val texts = mutableListOf<String>()
        var arcs = 0
        // A bare Canvas with two calls overridden records rather than renders; all other calls
        // behave as in Canvas.
        view.draw(object : Canvas() {
            override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
                texts.add(text)
            }

            override fun drawArc(oval: RectF, startAngle: Float, sweepAngle: Float, useCenter: Boolean, paint: Paint) {
                arcs++
            }
        })
        return texts to arcs
    }

    fun close() {
        // The activity goes first and is idled, so intents it sends on stopping reach the service
        // before it is destroyed.
        controller.pause().stop().destroy()
        idle()
        service.destroy()
    }
}
