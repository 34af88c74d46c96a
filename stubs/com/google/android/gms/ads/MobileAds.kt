// Stand-in for the Mobile Ads SDK (an ad service, not rebuilt): remembers the app id it was given.
package com.google.android.gms.ads

import android.content.Context

object MobileAds {
    var appId: String? = null
        private set

    fun initialize(context: Context, appId: String) {
        this.appId = appId
    }
}
