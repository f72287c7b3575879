/*
 * Bundles Activity-bound helpers for the ad code, reading its ids, delays and test devices from
 * Keys. It covers starting the Mobile Ads SDK unless the mode is NO_ADS and checking network and
 * Activity state. It also posts delayed callbacks and builds ad requests. The ad request path
 * shares the cached lastLocation, which an asynchronous location lookup fills in between calls.
 */
package com.quanoria.android.apps.ads

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.Location
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Handler
import androidx.core.content.ContextCompat
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.location.LocationServices

class AdvertHelper constructor(private val activity: Activity) {

    /**
     * Written only by the location success listener, and read by later getLastLocation calls.
     */
    private var lastLocation: Location? = null

    fun callWithDelay(callback: (() -> Unit)) {
        // The no-argument Handler binds to the calling thread's Looper, so callers need a Looper
        // thread; the delay is Keys.preloadDelay milliseconds.
        Handler().postDelayed({ callback() }, Keys.preloadDelay)
    }

    val sharedPreferences: SharedPreferences get() {
        return activity.getSharedPreferences("ADS_PREFERENCES847", Activity.MODE_PRIVATE)
    }

    fun initAds() {
        if (Keys.mode != AdvertViewer.Mode.NO_ADS) {
            MobileAds.initialize(activity, Keys.bannerId)
            MobileAds.initialize(activity, Keys.interstitialId)
            MobileAds.initialize(activity, Keys.rewardedId)
        }
    }

    fun isOnline(): Boolean {
        val cm = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        // A null ConnectivityManager, no active network or no capabilities all end in false.
        if (Build.VERSION.SDK_INT < 23) {
            val ni = cm?.activeNetworkInfo
            if (ni != null) {
                return ni.isConnected
            }
        } else {
            if (cm != null) {
                val nc = cm.getNetworkCapabilities(cm.activeNetwork)
                if (nc != null) {
                    // On API 23 and up, only cellular or Wi-Fi transports count, so an
                    // Ethernet-only connection reports offline.
                    return nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) || nc.hasTransport(
                        NetworkCapabilities.TRANSPORT_WIFI
                    )
                }
            }
        }
        return false
    }

    fun isActivityRunning(): Boolean {
        // isDestroyed exists only from API 17, so older versions check isFinishing alone.
        return !activity.isFinishing && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !activity.isDestroyed)
    }

    @SuppressLint("MissingPermission")
    private fun getLastLocation(): Location? {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION)
            == PackageManager.PERMISSION_GRANTED
        ) {

            val fusedLocationProviderClient =
                LocationServices.getFusedLocationProviderClient(activity)

            fusedLocationProviderClient.lastLocation
                .addOnSuccessListener {
                    this.lastLocation = it
                }
        }
        return this.lastLocation
    }

    /**
     * Builds a fresh request on each access, attaching a location only when one is already cached.
     */
    val adRequest: AdRequest get() {
        val builder = AdRequest.Builder()

        val location = getLastLocation()

        if (location != null) {
            builder.setLocation(location)
        }

        Keys.testDevices.forEach {
            builder.addTestDevice(it)
        }

        return builder.build()
    }


}
