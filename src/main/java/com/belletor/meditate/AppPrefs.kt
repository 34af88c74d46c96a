/*
 * Lazily created singleton over one SharedPreferences file that stores the chosen session sound
 * index and session duration as ints. Each value reads back as 0 when nothing has been saved yet,
 * and each write is committed asynchronously through apply().
 */
package com.belletor.meditate

import android.content.Context
import android.content.SharedPreferences
import android.os.Build

class AppPrefs private constructor(context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences(PREF_FILE, if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) Context.MODE_PRIVATE else Context.MODE_MULTI_PROCESS)

    var sessionSound: Int
        get() = prefs.getInt(PREFKEY_SESSION_SOUND, 0)
        set(soundIndex) = prefs.edit().putInt(PREFKEY_SESSION_SOUND, soundIndex).apply()

    var sessionDuration: Int
        get() = prefs.getInt(PREFKEY_SESSION_TIME, 0)
        set(duration) = prefs.edit().putInt(PREFKEY_SESSION_TIME, duration).apply()


    companion object {
        private val PREFKEY_SESSION_TIME = "session-time"
        private val PREFKEY_SESSION_SOUND = "session-sound"
        private val PREF_FILE = "meditate.pref"

        private var sInstance: AppPrefs? = null

        // The context passed on the first call is the one kept for the life of the process;
        // contexts passed on later calls are ignored.
        fun getInstance(context: Context): AppPrefs {
            if (sInstance == null) {
                sInstance = AppPrefs(context)
            }

            return sInstance!!
        }
    }

}
