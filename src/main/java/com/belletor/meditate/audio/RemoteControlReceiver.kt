/*
 * Turns hardware media button presses into a start of HomeActivity, passing the matching
 * MeditatePlayerService action string in the HomeFragment.EXTRA_REMOTE_ACTION extra, so the
 * receiver never talks to the service itself. Each of the four handled key codes maps to one
 * action constant. Other key codes fall through the when and do nothing.
 */
package com.belletor.meditate.audio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.view.KeyEvent

import com.belletor.meditate.HomeActivity
import com.belletor.meditate.fragment.HomeFragment

class RemoteControlReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (Intent.ACTION_MEDIA_BUTTON == intent.action) {
            // The key event is asserted non-null, so a media button intent without one throws
            // here.
            val keyEvent = intent.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT)!!
            val keyCode = keyEvent.keyCode

            // Key down and key up both arrive for one press; only key down acts, so each press
            // starts the activity once.
            if (keyEvent.action != KeyEvent.ACTION_DOWN) return
            // Keys such as next or previous track match no branch and are ignored.
            when (keyCode) {
                KeyEvent.KEYCODE_MEDIA_PLAY -> {
                    // FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context is not an
                    // activity and cannot start one into an existing task.
                    context.startActivity(Intent(context, HomeActivity::class.java)
                            .putExtra(HomeFragment.EXTRA_REMOTE_ACTION, MeditatePlayerService.ACTION_PLAY)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
                KeyEvent.KEYCODE_MEDIA_PAUSE -> {
                    context.startActivity(Intent(context, HomeActivity::class.java)
                            .putExtra(HomeFragment.EXTRA_REMOTE_ACTION, MeditatePlayerService.ACTION_PAUSE)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
                KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                    context.startActivity(Intent(context, HomeActivity::class.java)
                            .putExtra(HomeFragment.EXTRA_REMOTE_ACTION, MeditatePlayerService.ACTION_PLAY_PAUSE)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
                KeyEvent.KEYCODE_MEDIA_STOP -> {
                    context.startActivity(Intent(context, HomeActivity::class.java)
                            .putExtra(HomeFragment.EXTRA_REMOTE_ACTION, MeditatePlayerService.ACTION_STOP)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
            }
        }
    }
}
