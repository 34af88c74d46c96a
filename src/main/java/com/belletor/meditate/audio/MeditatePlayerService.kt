package com.belletor.meditate.audio

import android.app.Service
import android.content.Intent
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.IBinder

import java.io.IOException

import timber.log.Timber

/**
 * Plays one looping raw sound at a time; audio focus callbacks adjust or tear down the same single
 * player.
 */
class MeditatePlayerService : Service(), MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {
    private var mediaPlayer: MediaPlayer? = null

    override fun onBind(intent: Intent): IBinder? {
        throw UnsupportedOperationException("Not yet implemented")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_PLAY -> {
                // A second play request gets a new player, since setDataSource takes only a new one.
                mediaPlayer?.release()
                mediaPlayer = null
                initMediaPlayer()

                try {
                    // With no sound extra the id is -1, which makes openRawResourceFd throw a
                    // NotFoundException that none of the catches handle.
                    val assetFileDescriptor = resources.openRawResourceFd(
                            if (intent.hasExtra(EXTRA_SOUND)) intent.getIntExtra(EXTRA_SOUND, -1) else -1)
                    assetFileDescriptor?.let {
                        mediaPlayer?.setDataSource(it.fileDescriptor,
                                assetFileDescriptor.startOffset,
                                assetFileDescriptor.length)
                        mediaPlayer?.setOnPreparedListener(this)
                        mediaPlayer?.setOnErrorListener(this)
                        mediaPlayer?.prepareAsync()

                        // The descriptor is closed right after prepareAsync; the player uses the
                        // offset and length passed to setDataSource.
                        it.close()
                    }
                } catch (e: IllegalStateException) {
                    Timber.e("Error loading sound: %s", e.localizedMessage)
                } catch (e: IllegalArgumentException) {
                    Timber.e("Error loading sound: %s", e.localizedMessage)
                } catch (e: IOException) {
                    Timber.e("Error loading sound: %s", e.localizedMessage)
                }
            }
            ACTION_PAUSE -> mediaPlayer?.pause()
            ACTION_RESUME -> mediaPlayer?.start()
            ACTION_STOP -> {
                mediaPlayer?.let {
                    // A paused or still preparing player is released too, so the next play gets
                    // a new one.
                    if (it.isPlaying) {
                        it.stop()
                    }
                    it.release()

                    mediaPlayer = null
                }
            }
        }

        // START_STICKY lets the system restart the service; the restart's null intent does nothing.
        return START_STICKY
    }

    override fun onDestroy() {
        mediaPlayer?.release()
        super.onDestroy()
    }

    override fun onError(player: MediaPlayer, what: Int, extra: Int): Boolean {
        // Returning false means the error is not handled, so the player also calls its completion
        // listener.
        return false
    }

    override fun onPrepared(player: MediaPlayer) {
        player.start()
    }

    override fun onAudioFocusChange(focusChange: Int) {
        when (focusChange) {
            AudioManager.AUDIOFOCUS_GAIN -> {
                // play
                if (mediaPlayer == null) initMediaPlayer()
                else if (!mediaPlayer!!.isPlaying) mediaPlayer?.start()
                // Restores full volume after a duck, which set it to 0.1.
                mediaPlayer?.setVolume(1.0f, 1.0f)
            }
            AudioManager.AUDIOFOCUS_LOSS -> {
                // Lost focus for an unbounded amount of time: stop playback and release media player
                if (mediaPlayer!!.isPlaying) mediaPlayer?.stop()
                mediaPlayer?.release()
                mediaPlayer = null
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                // Lost focus for a short time, but we have to stop
                // playback. We don't release the media player because playback
                // is likely to resume
                if (mediaPlayer!!.isPlaying) mediaPlayer?.pause()
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                // Lost focus for a short time, but it's ok to keep playing
                // at an attenuated level
                if (mediaPlayer!!.isPlaying) mediaPlayer?.setVolume(0.1f, 0.1f)
            }
        }
    }

    private fun initMediaPlayer() {
        if (mediaPlayer == null) {
            mediaPlayer = MediaPlayer()
            // Looping is set only at creation; every later path reuses this player or builds a new
            // one here.
            mediaPlayer?.isLooping = true
        }
    }

    companion object {
        /**
         * Only the receiver uses this one; onStartCommand has no branch for it, so it does nothing
         * if it reaches the service.
         */
        const val ACTION_PLAY_PAUSE = "action.PLAY_PAUSE"
        const val ACTION_PLAY = "action.PLAY"
        const val ACTION_PAUSE = "action.PAUSE"
        const val ACTION_RESUME = "action.RESUME"
        const val ACTION_STOP = "action.STOP"
        const val EXTRA_SOUND = "extra.SOUND"
    }
}
