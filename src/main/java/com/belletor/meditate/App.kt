/*
 * Sets up process-wide services once when the app process starts. It hands the application context
 * to the Store singleton and starts Crashlytics through Fabric with its core enabled. It
 * initializes the Mobile Ads SDK with the ID from resources, registers the app's notification
 * channel and binds MSAnalytics to Firebase. It also exposes the installed version name.
 */
package com.belletor.meditate

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageInfo
import android.os.Build

import androidx.multidex.MultiDexApplication

import com.crashlytics.android.Crashlytics
import com.crashlytics.android.core.CrashlyticsCore
import com.google.android.gms.ads.MobileAds
import com.belletor.meditate.iap.Store

import io.fabric.sdk.android.Fabric

import timber.log.Timber

class App : MultiDexApplication() {

    override fun onCreate() {
        super.onCreate()
        Timber.tag("MeditateSimply")

        Store.instance.with(applicationContext)

        Fabric.with(this, Crashlytics.Builder().core(CrashlyticsCore.Builder().disabled(false).build()).build())

        MobileAds.initialize(this, getString(R.string.admob_unit_id))

        createNotificationChannel()

        MSAnalytics.with(this)
    }


    fun getApplicationVersion(): String {
        val packageInfo: PackageInfo = packageManager.getPackageInfo(packageName, 0)
        // versionName can be null in PackageInfo, and an empty string is returned in that case.
        return packageInfo.versionName ?: ""
    }


    private fun createNotificationChannel() {
        // Notification channels exist only from Android 8.0 (API 26), so older versions register
        // nothing; calling this on every launch with the same channel ID does not create a
        // duplicate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel("com.belletor.meditate.notif-chan1",
                    getString(R.string.channel_name),
                    NotificationManager.IMPORTANCE_DEFAULT)
            channel.description = getString(R.string.channel_description)
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

}
