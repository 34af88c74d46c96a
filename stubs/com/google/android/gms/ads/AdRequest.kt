// Stand-in for the ads SDK's request (an ad service, not rebuilt): holds what the builder was given.
package com.google.android.gms.ads

import com.google.android.gms.ads.mediation.admob.AdMobExtras

class AdRequest private constructor(val testDevices: List<String>, val networkExtras: List<AdMobExtras>) {
    class Builder {
        private val testDevices = mutableListOf<String>()
        private val networkExtras = mutableListOf<AdMobExtras>()

        fun addTestDevice(deviceId: String) = apply { testDevices.add(deviceId) }

        fun addNetworkExtras(extras: AdMobExtras) = apply { networkExtras.add(extras) }

        fun build() = AdRequest(testDevices, networkExtras)
    }
}
