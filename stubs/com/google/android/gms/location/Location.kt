// Stand-in for Google Play services location (Play services is a host app that cannot run here).
// The fused client hands on to the platform LocationManager's GPS provider (the application's
// one, as the platform service is one for the whole app), and the settings check answers from
// whether that provider is enabled.
package com.google.android.gms.location

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import android.provider.Settings
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.tasks.Task

/**
 * Only interval and smallestDisplacement reach the platform in this stub; priority and
 * fastestInterval are stored but never read, whereas Play services weighs both when it fuses its
 * location sources.
 */
class LocationRequest {
    var interval: Long = 3600000
    var fastestInterval: Long = 600000
    var smallestDisplacement: Float = 0f
    var priority: Int = PRIORITY_BALANCED_POWER_ACCURACY

    companion object {
        const val PRIORITY_HIGH_ACCURACY = 100
        const val PRIORITY_BALANCED_POWER_ACCURACY = 102

        fun create() = LocationRequest()
    }
}

class LocationResult(val locations: List<Location>)

open class LocationCallback {
    open fun onLocationResult(locationResult: LocationResult?) {}
}

class LocationSettingsRequest private constructor(val locationRequests: List<LocationRequest>) {
    class Builder {
        private val requests = ArrayList<LocationRequest>()

        fun addLocationRequest(request: LocationRequest) = apply { requests.add(request) }

        fun setAlwaysShow(show: Boolean) = this

        fun build() = LocationSettingsRequest(requests)
    }
}

class LocationSettingsResponse

object LocationSettingsStatusCodes {
    const val RESOLUTION_REQUIRED = 6
}

class FusedLocationProviderClient(context: Context) {

    private val locationManager = context.applicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val listeners = HashMap<LocationCallback, LocationListener>()

    val lastLocation: Task<Location>
        get() = Task(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER))

    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper?): Task<Void> {
        removeLocationUpdates(callback)
        val listener = LocationListener { callback.onLocationResult(LocationResult(listOf(it))) }
        listeners[callback] = listener
        locationManager.requestLocationUpdates(
            LocationManager.GPS_PROVIDER, request.interval, request.smallestDisplacement,
            listener, looper ?: Looper.myLooper()
        )
        return Task(null)
    }

    fun removeLocationUpdates(callback: LocationCallback): Task<Void> {
        listeners.remove(callback)?.let { locationManager.removeUpdates(it) }
        return Task(null)
    }
}

class SettingsClient(private val context: Context) {

    /**
     * Play services checks what the request needs and offers an in-app dialog to fix it; this stub
     * ignores the request, looks only at whether GPS is enabled, and its resolution opens the
     * system location settings.
     */
    fun checkLocationSettings(request: LocationSettingsRequest): Task<LocationSettingsResponse> {
        val locationManager = context.applicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            return Task(LocationSettingsResponse())
        }
        val resolution = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
        return Task(null, ResolvableApiException(LocationSettingsStatusCodes.RESOLUTION_REQUIRED, resolution))
    }
}

object LocationServices {
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)

    fun getSettingsClient(activity: Activity) = SettingsClient(activity)
}
