/*
 * Checks and requests runtime permissions for an Activity. The request codes here are what callers
 * pass as key, and the same value comes back with the result in the Activity's permission
 * callback. The location helpers build the fine and coarse location pair and hand it to the
 * general methods.
 */
package com.quanoria.android.apps.gps.coordinates.objects

import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

object PermissionUtils {

    const val LOCATION_PERMISSION_REQUEST_CODE = 100
    const val STORAGE_AND_CAMERA_PERMISSION = 80
    const val KML_STORAGE_PERMISSION = 8

    fun checkLocationPermission(context: Activity): Boolean = ArrayList<String>().apply {
        add(android.Manifest.permission.ACCESS_FINE_LOCATION)
        add(android.Manifest.permission.ACCESS_COARSE_LOCATION)
    }.run {
        checkPermissions(context, this)
    }

    /**
     * True only when every listed permission is granted; an empty list gives true. With fine
     * granted but coarse denied, any finds a denial and the result is false.
     */
    fun checkPermissions(context: Activity, list: ArrayList<String>): Boolean = list.any {
        ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
    }.run {
        if (this) false else true
    }

    fun askForLocationPermissions(context: Activity, key: Int) = ArrayList<String>().apply {
        add(android.Manifest.permission.ACCESS_FINE_LOCATION)
        add(android.Manifest.permission.ACCESS_COARSE_LOCATION)
    }.run {
        askForPermissions(context, key, this)
    }

    // Requests only the permissions that are not granted yet
    fun askForPermissions(context: Activity, key: Int, list: ArrayList<String>) = ArrayList<String>().apply {
        list.forEach { permissionName ->
            when {
                ContextCompat.checkSelfPermission(context, permissionName) != PackageManager.PERMISSION_GRANTED -> add(permissionName)
            }
        }
    }.run {
        // When everything is already granted no request is made, so no result callback comes for
        // that key.
        when {
            this.isNotEmpty() -> ActivityCompat.requestPermissions(context, this.toTypedArray(), key)
        }
    }

}
