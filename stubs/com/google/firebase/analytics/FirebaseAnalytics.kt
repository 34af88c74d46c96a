// Stand-in for Firebase Analytics (a Google service, not rebuilt): keeps the current screen name
// and the logged events instead of sending them.
package com.google.firebase.analytics

import android.app.Activity
import android.content.Context
import android.os.Bundle

class FirebaseAnalytics private constructor() {
    var currentScreen: String? = null
        private set
    val events = mutableListOf<Pair<String, Bundle?>>()

    fun setCurrentScreen(activity: Activity, screenName: String?, screenClassOverride: String?) {
        currentScreen = screenName
    }

    /**
     * Kept in memory here; Firebase uploads logged events.
     */
    fun logEvent(name: String, params: Bundle?) {
        events.add(name to params)
    }

    companion object {
        private val instance = FirebaseAnalytics()

        fun getInstance(context: Context) = instance
    }
}
