/*
 * Wraps a CoolApps instance: initCoolApps builds it with a fixed application id and cached data,
 * and openCoolApps does nothing until that call has run.
 */
package com.quanoria.android.apps.gps.coordinates.helpers

import android.app.Activity
import android.view.View

import com.free.android.app.coolappslibrary.utils.CoolApps

class CoolAppsHelper(private val context: Activity) {

    private var coolApps: CoolApps? = null

    fun initCoolApps() {
        coolApps = CoolApps.Builder()
            .setApplicationId("com.quanoria.android.apps.gps.coordinates")
            .cacheData(context)
            .build()
    }

    fun openCoolApps(mainContainer: View) {
        coolApps?.openCoolApps(context, mainContainer)
    }

}
