/*
 * Process-wide holder for FirebaseAnalytics, bound by App through with() at startup. After that it
 * forwards screen names and events; before that call every method does nothing, because the
 * instance is still null.
 */
package com.belletor.meditate

import android.app.Activity
import android.content.Context
import android.os.Bundle

import com.google.firebase.analytics.FirebaseAnalytics

object MSAnalytics {
    var firebaseAnalytics: FirebaseAnalytics? = null

    fun with(context: Context) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context)
    }


    fun setScreenName(activity: Activity, name: String) {
        firebaseAnalytics?.setCurrentScreen(activity, name, null)
    }


    fun logEvent(name: String, params: Bundle? = null) {
        firebaseAnalytics?.logEvent(name, params)
    }


    enum class Event(val value: String) {
        CONFIG_SESSION("config_session"),
    }
}
