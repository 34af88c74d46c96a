// Stand-in for Play services' result codes (a Google service, not rebuilt).
package com.google.android.gms.common

object ConnectionResult {
    const val SUCCESS = 0
    const val SERVICE_MISSING = 1
}
