// Stand-in for the ads SDK's banner size (an ad service, not rebuilt).
package com.google.android.gms.ads

class AdSize private constructor() {
    companion object {
        /** Full width, height chosen by the screen. */
        @JvmField
        val SMART_BANNER = AdSize()
    }
}
