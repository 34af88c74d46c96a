// Stand-in for the AppRater library (not served here): counts launches and days since the first
// one in the app's preferences and asks for a rating once both thresholds are met. Rate opens the
// store page and No stop the asking; Later starts the count again against the remind-later
// thresholds.
package org.codechimp.apprater

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import java.util.concurrent.TimeUnit

object AppRater {
    const val DAYS_UNTIL_PROMPT = 3
    const val LAUNCHES_UNTIL_PROMPT = 7
    const val PREF_FILE = "apprater"
    const val KEY_LAUNCHES = "launch_count"
    const val KEY_FIRST_LAUNCH = "date_firstlaunch"
    const val KEY_REMIND_LATER = "remind_later"
    const val KEY_DONT_SHOW = "dont_show_again"

    private var daysForRemindLater = DAYS_UNTIL_PROMPT
    private var launchesForRemindLater = LAUNCHES_UNTIL_PROMPT

    fun setNumDaysForRemindLater(days: Int) {
        daysForRemindLater = days
    }

    fun setNumLaunchesForRemindLater(launches: Int) {
        launchesForRemindLater = launches
    }

    fun app_launched(context: Context) {
        val prefs = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE)
        if (prefs.getBoolean(KEY_DONT_SHOW, false)) return

        val now = System.currentTimeMillis()
        val launches = prefs.getLong(KEY_LAUNCHES, 0) + 1
        val firstLaunch = prefs.getLong(KEY_FIRST_LAUNCH, now)
        prefs.edit().putLong(KEY_LAUNCHES, launches).putLong(KEY_FIRST_LAUNCH, firstLaunch).apply()

        val remindLater = prefs.getBoolean(KEY_REMIND_LATER, false)
        val days = TimeUnit.MILLISECONDS.toDays(now - firstLaunch)
        if (launches >= (if (remindLater) launchesForRemindLater else LAUNCHES_UNTIL_PROMPT) &&
                days >= (if (remindLater) daysForRemindLater else DAYS_UNTIL_PROMPT)) {
            showRateDialog(context)
        }
    }

    private fun showRateDialog(context: Context) {
        val prefs = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE)
        AlertDialog.Builder(context)
                .setTitle("Rate this app")
                .setMessage("If you enjoy this app, would you rate it in the store?")
                .setPositiveButton("Rate") { _, _ ->
                    prefs.edit().putBoolean(KEY_DONT_SHOW, true).apply()
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.packageName)))
                }
                .setNeutralButton("Later") { _, _ ->
                    prefs.edit().putBoolean(KEY_REMIND_LATER, true).putLong(KEY_LAUNCHES, 0)
                            .putLong(KEY_FIRST_LAUNCH, System.currentTimeMillis()).apply()
                }
                .setNegativeButton("No, thanks") { _, _ ->
                    prefs.edit().putBoolean(KEY_DONT_SHOW, true).apply()
                }
                .show()
    }
}
