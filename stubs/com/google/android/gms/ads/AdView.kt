// Stand-in for the ads SDK's banner (an ad service, not rebuilt): a plain view that keeps the last
// request it was asked to load, until destroyed, and shows no ad.
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.view.View

class AdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    var adSize: AdSize? = null
    var adUnitId: String? = null
    var lastRequest: AdRequest? = null
        private set

    fun loadAd(request: AdRequest) {
        lastRequest = request
    }

    fun destroy() {
        lastRequest = null
    }
}
