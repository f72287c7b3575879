// Stand-in for Google Play services' API exceptions (Play services cannot run here).
package com.google.android.gms.common.api

import android.app.Activity
import android.content.Intent

open class ApiException(val statusCode: Int) : Exception("status $statusCode")

/** Its resolution is the screen that fixes the cause: here, the system settings it names. */
class ResolvableApiException(statusCode: Int, private val resolution: Intent) : ApiException(statusCode) {

    fun startResolutionForResult(activity: Activity, requestCode: Int) {
        activity.startActivityForResult(resolution, requestCode)
    }
}
