/*
 * Runs the home screen of a meditation timer, where the user picks a sound and a duration from a
 * list and then starts a countdown with a tap or a media key. A start plays an animation first,
 * and when it ends onStartSession requests audio focus, starts MeditatePlayerService with the
 * chosen sound and starts the CountDownView. The countdown's listener callbacks refresh the
 * options menu and send play, pause, resume or stop intents to the same service; finishing opens
 * the session-end screen. Media buttons are registered in onResume and released in onPause, using
 * a different mechanism per API level, and audio focus changes pause, resume or stop the
 * countdown.
 */
package com.belletor.meditate.fragment

import android.animation.Animator
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.SystemClock
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ArrayAdapter
import android.widget.ListView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.belletor.meditate.AppPrefs
import com.belletor.meditate.HomeActivity
import com.belletor.meditate.MSAnalytics
import com.belletor.meditate.R
import com.belletor.meditate.audio.MeditatePlayerService
import com.belletor.meditate.audio.RemoteControlReceiver
import com.belletor.meditate.data.SessionConfigAdapter
import com.belletor.meditate.widget.CountDownView

import java.util.concurrent.TimeUnit

/**
 * Registers itself as the countdown listener in setupUI, so the onCountDown* methods below receive
 * every state change the view reports.
 */
class HomeFragment : Fragment(), CountDownView.OnCountDownListener {
    /**
     * Set in onActivityCreated; every use is null-safe, so calls made before then do nothing.
     */
    private var mAudioManager: AudioManager? = null
    /**
     * Used only below API 18, where media buttons are registered by component name.
     */
    private var remoteControlComponentName: ComponentName? = null
    /**
     * Rebuilt on each onResume and used only on API 18 to 20.
     */
    private var remoteControlIntent: PendingIntent? = null
    // only created on API 21 and up
    private var mediaSession: MediaSessionCompat? = null
    /**
     * Set to the full session length when a session starts and passed to start() as the first
     * argument, so the countdown begins full; reset to 0 on stop.
     */
    private var elapsedDurationMillis: Long = 0

    /**
     * Loaded in onCreateView; millisForDuration parses these entries and expects each one to
     * contain the number of minutes followed by " mins".
     */
    private lateinit var durations: Array<String>
    private lateinit var sounds: Array<String>
    /**
     * Holds the timer that ends a sound preview after 10 seconds; stopPreviewSound cancels it and
     * clears it to null.
     */
    private var previewSoundTimer: CountDownTimer? = null
    private var sessionConfigListView: ListView? = null

    /**
     * Registered by requestAudioFocus in onStartSession and abandoned in onCountDownStop and
     * onDestroy. Focus codes other than the three below, such as a loss that allows ducking, are
     * ignored.
     */
    private val mAudioFocusChangeListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
        when (focusChange) {
            // Resume playback
            AudioManager.AUDIOFOCUS_GAIN -> countDownView?.resume()
            // Lost focus for an unbounded amount of time: stop playback
            AudioManager.AUDIOFOCUS_LOSS -> countDownView?.stop()
            // Lost focus for a short time: pause playback
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> countDownView?.pause()
            else -> {
            }
        }
    }

    /**
     * Null until onCreateView runs; onMediaKey, onPrepareOptionsMenu and the tap handler
     * dereference it with !!, so they rely on the view already existing.
     */
    private var countDownView: CountDownView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, onCreateOptionsMenu and onPrepareOptionsMenu would not be called for this
        // fragment.
        setHasOptionsMenu(true)

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_home, container, false)
        sounds = resources.getStringArray(R.array.sounds)
        durations = resources.getStringArray(R.array.duration)
        countDownView = view.findViewById<CountDownView>(R.id.timer)
        sessionConfigListView = view.findViewById<ListView>(R.id.session_config)
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The audio manager is fetched here because the fragment needs an attached activity for
        // getSystemService.
        mAudioManager = activity?.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        remoteControlComponentName = ComponentName(activity!!.packageName,
                RemoteControlReceiver::class.java.name)
        // Hardware volume keys adjust the music stream, which is the same stream requested for
        // focus in onStartSession.
        activity?.setVolumeControlStream(AudioManager.STREAM_MUSIC)
        (activity as? HomeActivity)?.setAdViewBackgroundColor(R.color.chakra_crown)
        // Runs after the views from onCreateView exist and the activity is attached, since the
        // adapter and dialogs need the activity.
        setupUI()
    }

    override fun onResume() {
        super.onResume()
        MSAnalytics.setScreenName(activity!!, "Home")
        (activity as AppCompatActivity).supportActionBar?.run {
            setDisplayHomeAsUpEnabled(false)
            setTitle(R.string.app_name)
        }

        //Set element listeners depending on SDK version and register your component
        remoteControlIntent = PendingIntent.getBroadcast(activity!!.applicationContext, 0,
                Intent(activity!!.applicationContext, RemoteControlReceiver::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT)

        // These three branches mirror onPause. Each resume registers the receiver again, and each
        // pause unregisters it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            mAudioManager?.registerMediaButtonEventReceiver(remoteControlComponentName)
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // On API 18 to 20 the registration uses the PendingIntent built just above instead of
            // the component name.
            mAudioManager?.registerMediaButtonEventReceiver(remoteControlIntent)
        } else {
            // onPause released the last session, so each resume makes a new one.
            mediaSession = MediaSessionCompat(activity!!.applicationContext, "MediateSimplySession")
            // Only ACTION_MEDIA_BUTTON intents are passed to onMediaKey. The super call still
            // runs, and its result is what gets returned.
            mediaSession?.setCallback(object : MediaSessionCompat.Callback() {
                override fun onMediaButtonEvent(mediaButtonEvent: Intent): Boolean {
                    // handle key commands here
                    if (Intent.ACTION_MEDIA_BUTTON == mediaButtonEvent.action) {
                        val event = mediaButtonEvent.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT)
                        onMediaKey(event!!.keyCode)
                    }
                    return super.onMediaButtonEvent(mediaButtonEvent)
                }
            })
            // Set media session flags, these flags indicate how MediaButtons and TransportControls are handled
            mediaSession?.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS or MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS)

            // Set the session active
            mediaSession?.isActive = true

            // Advertise the ability to handle certain playback actions
            val playbackStateBuilder = PlaybackStateCompat.Builder()
                    .setActions(
                            PlaybackStateCompat.ACTION_PLAY or
                                    PlaybackStateCompat.ACTION_PAUSE or
                                    PlaybackStateCompat.ACTION_PLAY_PAUSE or
                                    PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID)
                    .setState(PlaybackStateCompat.STATE_PLAYING, 0, 1.0f, SystemClock.elapsedRealtime())

            // The state is set once here as playing at position 0 with speed 1.0. The countdown
            // callbacks in this class never update it.
            mediaSession?.setPlaybackState(playbackStateBuilder.build())
        }

        // A key that reached the app through RemoteControlReceiver acts as the same key does on
        // the media session, once.
        activity!!.intent.getStringExtra(EXTRA_REMOTE_ACTION)?.let { action ->
            activity!!.intent.removeExtra(EXTRA_REMOTE_ACTION)
            // Each service action maps to the matching media key. An unknown action becomes
            // KEYCODE_UNKNOWN, which onMediaKey drops in its else branch.
            onMediaKey(when (action) {
                MeditatePlayerService.ACTION_STOP -> KeyEvent.KEYCODE_MEDIA_STOP
                MeditatePlayerService.ACTION_PLAY -> KeyEvent.KEYCODE_MEDIA_PLAY
                MeditatePlayerService.ACTION_PAUSE -> KeyEvent.KEYCODE_MEDIA_PAUSE
                MeditatePlayerService.ACTION_PLAY_PAUSE -> KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                else -> KeyEvent.KEYCODE_UNKNOWN
            })
        }
    }

    /**
     * Keys act by the countdown's state as a tap does; the countdown's callbacks then drive the
     * sound.
     */
    private fun onMediaKey(keyCode: Int) {
        // The state is read once, before the key is handled. PLAY while counting does nothing, and
        // PAUSE acts only while counting. For example, PLAY_PAUSE while stopped only starts the
        // animation; the session itself begins when the animation ends.
        val state = countDownView!!.countDownState
        when (keyCode) {
            KeyEvent.KEYCODE_MEDIA_STOP -> countDownView?.stop()
            KeyEvent.KEYCODE_MEDIA_PLAY -> when (state) {
                CountDownView.STATE_STOPPED -> animateTimerOn()
                CountDownView.STATE_PAUSED -> countDownView?.resume()
            }
            KeyEvent.KEYCODE_MEDIA_PAUSE -> if (state == CountDownView.STATE_COUNTING) countDownView?.pause()
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> when (state) {
                CountDownView.STATE_STOPPED -> animateTimerOn()
                CountDownView.STATE_COUNTING -> countDownView?.pause()
                CountDownView.STATE_PAUSED -> countDownView?.resume()
            }

            else -> {
            }
        }
    }

    /**
     * Releasing here is why onResume has to build a new session on API 21 and up.
     */
    override fun onPause() {
        super.onPause()
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            mAudioManager?.unregisterMediaButtonEventReceiver(remoteControlComponentName)
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            mAudioManager?.unregisterMediaButtonEventReceiver(remoteControlIntent)
        } else {
            // release the session when not in use
            mediaSession?.release()
        }
    }

    override fun onDestroy() {
        // Stops the sound and gives up audio focus, so neither outlives the fragment.
        activity!!.startService(Intent(activity, MeditatePlayerService::class.java).setAction(MeditatePlayerService.ACTION_STOP))
        mAudioManager?.abandonAudioFocus(mAudioFocusChangeListener)
        super.onDestroy()
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        menu.run {
            val settings = findItem(R.id.action_settings)
            val reflections = findItem(R.id.action_reflections)
            val store = findItem(R.id.action_store)
            // While a countdown runs, settings, reflections and store are hidden, so the screen
            // can't be left through the menu mid-session. Each timer callback calls
            // invalidateOptionsMenu to re-run this.
            when (countDownView!!.countDownState) {
                // countdown in progress
                CountDownView.STATE_COUNTING -> {
                    settings.isVisible = false
                    reflections.isVisible = false
                    store.isVisible = false
                }
                else -> {
                    // Any state other than counting shows all three items again, and that includes
                    // paused.
                    settings.isVisible = true
                    reflections.isVisible = true
                    store.isVisible = true
                }
            }
        }
        super.onPrepareOptionsMenu(menu)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_home, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * Returns true for all three items, even when the store screen was not opened because the Play
     * services check failed.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_reflections ->
                //go to reflections screen
                activity!!.supportFragmentManager.beginTransaction()
                        .setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out, android.R.animator.fade_in, android.R.animator.fade_out)
                        .replace(R.id.container_fragment, ReflectionListFragment(), ReflectionListFragment.TAG)
                        .addToBackStack(null)
                        .commit()
            R.id.action_settings ->
                // go to settings screen
                activity!!.supportFragmentManager.beginTransaction()
                        .setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out, android.R.animator.fade_in, android.R.animator.fade_out)
                        .replace(R.id.container_fragment, AppPreferenceFragment(), AppPreferenceFragment.TAG)
                        .addToBackStack(null)
                        .commit()
            // The store screen opens only when checkPlayServices passes; otherwise that method has
            // already shown a dialog.
            R.id.action_store -> if (checkPlayServices(activity)) {
                //go to store screen
                activity!!.supportFragmentManager.beginTransaction()
                        .setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out, android.R.animator.fade_in, android.R.animator.fade_out)
                        .replace(R.id.container_fragment, StoreFragment(), StoreFragment.TAG)
                        .addToBackStack(null)
                        .commit()
            }
            else -> return super.onOptionsItemSelected(item)
        }

        return true
    }

    /** controls logic that should always occur when session  */
    private fun onStartSession() {
        // Reached only from the end of animateTimerOn's animation. If focus is not granted, or the
        // audio manager is null, neither the sound nor the timer starts.
        val audioFocusRequest = mAudioManager?.requestAudioFocus(mAudioFocusChangeListener,
                // Use the music stream.
                AudioManager.STREAM_MUSIC,
                // Request permanent focus.
                AudioManager.AUDIOFOCUS_GAIN)

        // The sound index stored in preferences is turned into a raw resource by getRawSound, and
        // then the timer starts with elapsed set to the full duration.
        if (audioFocusRequest == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            //Start sound service
            activity!!.startService(Intent(activity, MeditatePlayerService::class.java)
                    .setAction(MeditatePlayerService.ACTION_PLAY)
                    .putExtra(MeditatePlayerService.EXTRA_SOUND, getRawSound(AppPrefs.getInstance(activity!!.applicationContext).sessionSound)))

            // set session time
            elapsedDurationMillis = millisForDuration
            // start timer
            countDownView?.start(elapsedDurationMillis, millisForDuration)
        }
    }

    /**
     * Called from both dialog buttons, from the dismiss listener and before each new preview, so
     * only one preview sound and one timer are active at a time.
     */
    fun stopPreviewSound() {
        previewSoundTimer?.cancel()
        previewSoundTimer = null
        activity?.startService(Intent(activity, MeditatePlayerService::class.java).setAction(MeditatePlayerService.ACTION_STOP))
    }

    private fun setupUI() {

        // set listener for countdown
        countDownView?.setOnCountDownListener(this)
        // Unlike the PLAY_PAUSE media key, a tap while counting stops the countdown instead of
        // pausing it.
        countDownView?.setOnClickListener {
            when (countDownView!!.countDownState) {
                // restart the countdown from where we paused
                CountDownView.STATE_PAUSED -> countDownView?.resume()
                // stop countdown
                CountDownView.STATE_COUNTING -> countDownView?.stop()
                // start countdown
                CountDownView.STATE_STOPPED -> animateTimerOn()
            }
        }
        // setup sound and duration selection
        sessionConfigListView?.adapter = SessionConfigAdapter(activity!!)
        // Position 0 opens the sound picker and position 1 opens the duration picker. Any other
        // position does nothing.
        sessionConfigListView?.setOnItemClickListener { _, _, position, _ ->
            when (position) {
                0 -> {
                    val soundAdapter = ArrayAdapter<String>(activity!!, R.layout.select_dialog_session_config, sounds)
                    val selected = AppPrefs.getInstance(activity!!.applicationContext).sessionSound
                    AlertDialog.Builder(activity!!)
                            .setTitle(getString(R.string.lbl_choose_sound))
                            .setNegativeButton(android.R.string.cancel) { dialog, _ ->
                                stopPreviewSound()
                                dialog.dismiss()
                            }
                            .setPositiveButton(getString(R.string.lbl_sound_select)) { dialog, _ ->
                                stopPreviewSound()
                                dialog.dismiss()
                                // The checked row is read from the dialog's list. If nothing is
                                // checked, the value is ListView.INVALID_POSITION (-1); that is
                                // stored as-is, and getRawSound later maps -1 to bell_outside.
                                val selectedPosition = (dialog as AlertDialog).listView.checkedItemPosition
                                AppPrefs.getInstance(activity!!.applicationContext).sessionSound = selectedPosition
                                (sessionConfigListView?.adapter as? SessionConfigAdapter)?.run { notifyDataSetChanged() }
                            }
                            .setSingleChoiceItems(soundAdapter, selected) { dialog, which ->
                                stopPreviewSound() // to stop previous sound
                                // Each tap on a row previews that sound at once, without saving
                                // it; only the positive button stores the choice.
                                activity!!.startService(Intent(activity, MeditatePlayerService::class.java)
                                        .setAction(MeditatePlayerService.ACTION_PLAY)
                                        .putExtra(MeditatePlayerService.EXTRA_SOUND, getRawSound(which)))
                                // The preview lasts 10000 ms. Ticks are ignored, and onFinish only
                                // stops the service.
                                previewSoundTimer = object : CountDownTimer(10000, 1000) {
                                    override fun onTick(l: Long) {}
                                    override fun onFinish() {
                                        activity?.startService(Intent(activity, MeditatePlayerService::class.java).setAction(MeditatePlayerService.ACTION_STOP))
                                    }
                                }.start()
                            }
                            .setOnDismissListener { stopPreviewSound() }
                            .show()
                }
                1 -> {
                    val durationAdapter = ArrayAdapter<String>(activity!!, R.layout.select_dialog_session_config, durations)
                    val selected = AppPrefs.getInstance(activity!!.applicationContext).sessionDuration
                    AlertDialog.Builder(activity!!)
                            .setTitle(getString(R.string.lbl_choose_duration))
                            .setNegativeButton(android.R.string.cancel) { dialog, _ -> dialog.dismiss() }
                            .setPositiveButton(getString(R.string.lbl_duration_select)) { dialog, _ ->
                                dialog.dismiss()
                                val selectedPosition = (dialog as AlertDialog).listView.checkedItemPosition
                                // The raw list position is stored. millisForDuration falls back to
                                // entry 0 for any index outside the array, such as -1.
                                AppPrefs.getInstance(activity!!.applicationContext).sessionDuration = selectedPosition
                                (sessionConfigListView?.adapter as? SessionConfigAdapter)?.run { notifyDataSetChanged() }
                            }
                            .setSingleChoiceItems(durationAdapter, selected, null)
                            .show()
                }
            }
        }
    }

    /**
     * Picks the stored entry, or entry 0 when out of range, takes the text before " mins" and
     * converts those minutes to milliseconds. For example, "20 mins" has indexOf 2, so "20" gives
     * 20 minutes, which is 1,200,000 ms. An entry without " mins" gives indexOf -1, and substring
     * then throws.
     */
    private val millisForDuration: Long
        get() {
            val selected = AppPrefs.getInstance(activity!!.applicationContext).sessionDuration
            // get duration in minutes
            val duration = if (selected < durations.size && selected >= 0) durations[selected] else durations[0]
            val indexOfMinutes = duration.indexOf(" mins")
            return TimeUnit.MINUTES.toMillis(duration.substring(0, indexOfMinutes).toLong())
        }

    /**
     * Slides the config list out and enlarges the timer to 1.6 times its size. The listener starts
     * the session only when the scale animation ends, so a start is always delayed by the
     * animation time.
     */
    private fun animateTimerOn() {
        val outAnimation = AnimationUtils.makeOutAnimation(activity, false)
        outAnimation.duration = resources.getInteger(R.integer.animation_time).toLong()
        sessionConfigListView?.animation = outAnimation
        sessionConfigListView?.visibility = View.GONE
        countDownView!!.animate()
                .scaleX(1.6f)
                .scaleY(1.6f)
                .setDuration(resources.getInteger(R.integer.animation_time).toLong()).setListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animator: Animator) {}
                    override fun onAnimationEnd(animator: Animator) {
                        onStartSession()
                    }

                    override fun onAnimationCancel(animator: Animator) {}
                    override fun onAnimationRepeat(animator: Animator) {}
                })
    }

    /**
     * Reverses animateTimerOn. setListener(null) removes the listener that called onStartSession,
     * so scaling back down does not start a new session.
     */
    private fun animateTimerOff() {
        val inAnimation = AnimationUtils.makeInAnimation(activity, true)
        inAnimation.duration = resources.getInteger(R.integer.animation_time).toLong()
        sessionConfigListView?.animation = inAnimation
        sessionConfigListView?.visibility = View.VISIBLE
        countDownView!!.animate()
                .scaleX(1.0f)
                .scaleY(1.0f)
                .setDuration(resources.getInteger(R.integer.animation_time).toLong()).setListener(null)
    }

    /**
     * Each callback invalidates the menu, so onPrepareOptionsMenu re-runs with the countdown's new
     * state.
     */
    override fun onCountDownStart() {
        activity?.invalidateOptionsMenu()
    }

    /**
     * Stops the sound, gives up audio focus, resets the elapsed time and brings the config list
     * back.
     */
    override fun onCountDownStop() {
        activity?.invalidateOptionsMenu()

        activity?.startService(Intent(activity, MeditatePlayerService::class.java)
                .setAction(MeditatePlayerService.ACTION_STOP))
        mAudioManager?.abandonAudioFocus(mAudioFocusChangeListener)
        elapsedDurationMillis = 0
        animateTimerOff()
    }

    /**
     * Pause and resume only forward the matching action to the service; audio focus is kept while
     * paused.
     */
    override fun onCountDownPause() {
        activity?.invalidateOptionsMenu()
        activity?.startService(Intent(activity, MeditatePlayerService::class.java)
                .setAction(MeditatePlayerService.ACTION_PAUSE))
    }

    override fun onCountDownResume() {
        activity?.invalidateOptionsMenu()
        activity?.startService(Intent(activity, MeditatePlayerService::class.java)
                .setAction(MeditatePlayerService.ACTION_RESUME))
    }


    /**
     * Reuses onCountDownStop for the cleanup, then shows the session-end screen. It goes on the
     * back stack, so Back returns here.
     */
    override fun onCountDownFinished() {
        activity?.invalidateOptionsMenu()
        onCountDownStop()
        // go to session finished screen
        activity!!.supportFragmentManager.beginTransaction()
                .setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out, android.R.animator.fade_in, android.R.animator.fade_out)
                .replace(R.id.container_fragment, SessionEndFragment(), SessionEndFragment.TAG)
                .addToBackStack(null)
                .commit()
    }

    /**
     * Returns true only on ConnectionResult.SUCCESS. For errors the user can resolve, it shows the
     * Play services error dialog with request code 1001; for other errors it shows a plain
     * message.
     */
    private fun checkPlayServices(context: Context?): Boolean {
        val googleAPIAvailability = GoogleApiAvailability.getInstance()
        val resultCode = googleAPIAvailability.isGooglePlayServicesAvailable(context)
        if (resultCode != ConnectionResult.SUCCESS) {
            if (googleAPIAvailability.isUserResolvableError(resultCode)) {
                googleAPIAvailability.getErrorDialog(activity, resultCode, 1001).show()
            } else {
                AlertDialog.Builder(activity!!)
                        .setMessage(R.string.msg_play_services_no_support)
                        .show()
            }
            return false
        }
        return true
    }

    /**
     * Maps a stored sound index from 0 to 7 to a raw resource. Any other value, including -1,
     * gives bell_outside, the same sound as index 0.
     */
    fun getRawSound(selection: Int): Int {
        return when (selection) {
            0 -> R.raw.bell_outside
            1 -> R.raw.buddhist_bells
            2 -> R.raw.indian_bell
            3 -> R.raw.gong_bash
            4 -> R.raw.metal_gong
            5 -> R.raw.warm_gong
            6 -> R.raw.singing_bowl
            7 -> R.raw.metallophone
            else -> R.raw.bell_outside

        }

    }

    companion object {
        /**
         * Read and then removed in onResume, so each remote action is applied only once.
         */
        const val EXTRA_REMOTE_ACTION = "extra.REMOTE_ACTION"
        /**
         * Tag for this fragment, taken from its canonical class name.
         */
        val TAG = HomeFragment::class.java.canonicalName
    }
}
