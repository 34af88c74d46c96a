// Stand-in for Play services' availability check (a Google service, not rebuilt): success only when
// the Play services package is installed; a missing one is a user-resolvable error whose dialog
// says so.
package com.google.android.gms.common

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.pm.PackageManager

class GoogleApiAvailability private constructor() {

    fun isGooglePlayServicesAvailable(context: Context?): Int {
        return try {
            context?.packageManager?.getPackageInfo(GMS_PACKAGE, 0) ?: return ConnectionResult.SERVICE_MISSING
            ConnectionResult.SUCCESS
        } catch (e: PackageManager.NameNotFoundException) {
            ConnectionResult.SERVICE_MISSING
        }
    }

    /**
     * Only SERVICE_MISSING counts here; Play services also treats update-required and disabled as
     * resolvable.
     */
    fun isUserResolvableError(errorCode: Int) = errorCode == ConnectionResult.SERVICE_MISSING

    fun getErrorDialog(activity: Activity?, errorCode: Int, requestCode: Int): Dialog {
        return AlertDialog.Builder(activity)
                .setTitle("Google Play services")
                .setMessage("This app needs Google Play services, which are missing on this device (code $errorCode).")
                .setPositiveButton(android.R.string.ok, null)
                .create()
    }

    companion object {
        const val GMS_PACKAGE = "com.google.android.gms"
        private val instance = GoogleApiAvailability()

        fun getInstance() = instance
    }
}
