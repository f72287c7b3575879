// Stand-in for the RateThisApp library (not served by the registries here): the members the app
// calls. It counts launches and keeps the install time; once the launches or the days since
// install reach the given criteria, it asks for a rating, and its rate button opens the store.
package com.kobakei.ratethisapp

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

object RateThisApp {

    class Config(val criteriaInstallDays: Int, val criteriaLaunchTimes: Int)

    private const val PREFS = "RateThisApp"
    private const val KEY_INSTALL_DATE = "installDate"
    private const val KEY_LAUNCH_TIMES = "launchTimes"
    private const val KEY_OPT_OUT = "optOut"
    private const val DAY_MILLIS = 24L * 60 * 60 * 1000

    private var config = Config(7, 10)

    fun init(config: Config) {
        this.config = config
    }

    fun onCreate(context: Context) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val editor = prefs.edit()
        if (!prefs.contains(KEY_INSTALL_DATE)) editor.putLong(KEY_INSTALL_DATE, System.currentTimeMillis())
        editor.putInt(KEY_LAUNCH_TIMES, prefs.getInt(KEY_LAUNCH_TIMES, 0) + 1).apply()
    }

    fun shouldShowRateDialog(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (prefs.getBoolean(KEY_OPT_OUT, false)) return false
        val installed = prefs.getLong(KEY_INSTALL_DATE, System.currentTimeMillis())
        return prefs.getInt(KEY_LAUNCH_TIMES, 0) >= config.criteriaLaunchTimes ||
                System.currentTimeMillis() - installed >= config.criteriaInstallDays * DAY_MILLIS
    }

    fun showRateDialogIfNeeded(activity: Activity) {
        if (!shouldShowRateDialog(activity)) return
        val prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        AlertDialog.Builder(activity)
            .setTitle("Rate this app")
            .setMessage("If you enjoy using this app, would you mind taking a moment to rate it?")
            .setPositiveButton("Rate now") { _, _ ->
                prefs.edit().putBoolean(KEY_OPT_OUT, true).apply()
                try {
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${activity.packageName}")))
                } catch (e: ActivityNotFoundException) {
                    e.printStackTrace()
                }
            }
            .setNeutralButton("Later") { _, _ ->
                // later: the counts start again
                prefs.edit().remove(KEY_INSTALL_DATE).putInt(KEY_LAUNCH_TIMES, 0).apply()
                onCreate(activity)
            }
            .setNegativeButton("No, thanks") { _, _ -> prefs.edit().putBoolean(KEY_OPT_OUT, true).apply() }
            .show()
    }
}
