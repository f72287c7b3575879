package com.quanoria.android.apps.ads

import android.app.Activity
import android.app.AlertDialog

/**
 * The rewarded-ad lock: the guarded action stays locked until a rewarded video unlocks it (or
 * none can be had, which unlocks it too). While locked, the user is asked to watch a video
 * first; the action then runs when the video closes.
 */
class LockedHelper(private val activity: Activity, private val advertViewer: AdvertViewerImplementation) {

    private val lockedKey = "rewardedLockedKey"
    private val sharedPreferences = AdvertHelper(activity).sharedPreferences

    fun isLocked(): Boolean = sharedPreferences.getBoolean(lockedKey, true)

    fun unlock() {
        sharedPreferences.edit().putBoolean(lockedKey, false).apply()
    }

    fun initLockedAvert(callback: () -> Unit) {
        if (!isLocked()) {
            callback()
            return
        }
        if (activity.isFinishing) return
        AlertDialog.Builder(activity)
            .setTitle(R.string.lockedTitle)
            .setMessage(R.string.lockedDesc)
            .setPositiveButton(R.string.watchAdvert) { _, _ -> advertViewer.showRewardedAdd(callback) }
            .setNegativeButton(R.string.cancel) { dialog, _ -> dialog.dismiss() }
            .show()
    }
}
