/*
 * Requests fused location updates and reverse-geocodes positions, reporting both through a
 * LocationCallbacks listener. start registers locationCallback, and stop removes it. Each result
 * batch delivers only one fix to onLocationChanged. updateAddress is called separately and does
 * its geocoding on a new thread.
 */
package com.quanoria.android.apps.gps.coordinates.helpers

import android.app.Activity
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location

import com.quanoria.android.apps.gps.coordinates.objects.LanguageTools
import com.quanoria.android.apps.gps.coordinates.objects.PermissionUtils
import com.quanoria.android.apps.gps.coordinates.settings.SettingsTools
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices

class LocationCoordinator(private val context: Activity,
                          private val locationInterface: LocationCallbacks) {

    /**
     * Built once at construction, so the SettingsTools values read at that moment apply for the
     * whole life of this instance.
     */
    private var locationRequest: LocationRequest = createLocationRequest()
    private val fusedLocationClient: FusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context)


    private val locationCallback = object : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult?) {
            locationResult ?: return
            // Only the final element of the batch survives the loop, and an empty batch reports
            // nothing.
            var lastLocation: Location? = null
            locationResult.locations.forEach {
                lastLocation = it
            }
            lastLocation?.let {
                locationInterface.onLocationChanged(it)
            }
        }
    }

    fun stop() {
        fusedLocationClient.removeLocationUpdates(locationCallback)
    }

    /**
     * Returns silently when the device lacks GPS hardware or the permission check fails, so the
     * caller gets no signal that updates never started.
     */
    private fun checkLocationUpdates() {
        if (!hasGps())
            return

        if (!PermissionUtils.checkLocationPermission(context))
            return

        // With a null looper, results are delivered on the looper of the thread that made this
        // call.
        fusedLocationClient.requestLocationUpdates(locationRequest,
                locationCallback, null)
    }

    private fun hasGps(): Boolean {
        return context.packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)
    }

    fun start() {
        checkLocationUpdates()
    }

    fun updateAddress(location: Location) {
        // Geocoder lookups block and can throw, for example without a network, so they run off the
        // calling thread. Failures are only printed, and the listener is called on this worker
        // thread.
        Thread {
            try {
                val addresses: List<Address> = Geocoder(context, LanguageTools.getLocale())
                        .getFromLocation(location.latitude, location.longitude, 1)

                if (addresses.isNotEmpty())
                    locationInterface.onAddressChange(addresses[0])

            } catch (t: Throwable) {
                t.printStackTrace()
            }
        }.start()
    }


    /**
     * interval and fastestInterval share the same setting, so fixes come no faster than the
     * configured time. smallestDisplacement suppresses a fix until the device has moved at least
     * the configured distance in meters.
     */
    private fun createLocationRequest(): LocationRequest = LocationRequest().apply {
        interval = SettingsTools.getTimeInterval()
        smallestDisplacement = SettingsTools.getMoveInterval()
        fastestInterval = SettingsTools.getTimeInterval()

        priority = LocationRequest.PRIORITY_HIGH_ACCURACY
    }


}
