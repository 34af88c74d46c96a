// Stand-in for the Fabric SDK (not served here): with() keeps the kits it was handed.
package io.fabric.sdk.android

import android.content.Context

object Fabric {
    var kits: List<Any> = emptyList()
        private set

    /**
     * Kits are only stored, never initialized.
     */
    fun with(context: Context, vararg kits: Any) {
        this.kits = kits.toList()
    }
}
