/*
 * Declares the ad viewer contract and a global setup path around it. Settings gathers values, and
 * each field defaults to what Keys holds at construction. init copies them into Keys according to
 * the chosen mode, and getAdvertViewer creates the implementation for an Activity. AdvertHelper
 * reads Keys, so init has to run before initAds or adRequest for the settings to take effect.
 */
package com.quanoria.android.apps.ads

import android.app.Activity
import java.util.ArrayList

interface AdvertViewer {

    fun callInterstitial(callback: () -> Unit)

    fun checkInterstitial(callback: () -> Unit)

    fun checkRewarded(callback: () -> Unit)

    fun isRewardedLocked(): Boolean

    fun onDestroy()

    fun onPause()

    fun onResume()


    companion object {
        fun init(settings: Settings) {
            // In DEBUG the ad ids are not copied, so Keys keeps its previous ids; in RELEASE test
            // devices are not copied; NO_ADS copies nothing but the mode.
            when (settings.mode) {
                Mode.DEBUG -> {
                    Keys.testDevices = settings.testDevices
                    Keys.interstitialCounter = settings.numberOfInterstitialClicks
                    Keys.preload = settings.preload
                    Keys.preloadDelay = settings.preloadDelay
                    Keys.loadTimeout = settings.loadTimeout
                }
                Mode.RELEASE -> {
                    Keys.interstitialCounter = settings.numberOfInterstitialClicks
                    Keys.bannerId = settings.bannerId
                    Keys.rewardedId = settings.rewardedId
                    Keys.interstitialId = settings.interstitialId
                    Keys.preload = settings.preload
                    Keys.preloadDelay = settings.preloadDelay
                    Keys.loadTimeout = settings.loadTimeout
                }
                else -> {}
            }
            // The mode is stored in every case, and initAds checks it before starting the SDK.
            Keys.mode = settings.mode
        }

        fun getAdvertViewer(activity: Activity, containerId: Int?): AdvertViewer {
            return AdvertViewerImplementation(activity, containerId)
        }
    }


    enum class Mode {
        RELEASE, DEBUG, NO_ADS
    }

    class Settings {

        /**
         * Unset fields keep the Keys value read here, but testDevices starts empty and mode starts
         * as DEBUG.
         */
        internal var numberOfInterstitialClicks: Int = Keys.interstitialCounter
        internal var bannerId: String = Keys.bannerId
        internal var interstitialId: String = Keys.interstitialId
        internal var rewardedId: String = Keys.rewardedId
        internal var testDevices: ArrayList<String> = ArrayList()
        internal var mode: Mode = Mode.DEBUG
        internal var preload: Boolean = Keys.preload
        internal var preloadDelay: Long = Keys.preloadDelay
        internal var loadTimeout: Int = Keys.loadTimeout


        fun setNumberOfInterstitialClicks(numberOfInterstitialClicks: Int) {
            this.numberOfInterstitialClicks = numberOfInterstitialClicks
        }

        fun setBannerId(bannerId: String) {
            this.bannerId = bannerId
        }

        fun setInterstitialId(interstitialId: String) {
            this.interstitialId = interstitialId
        }

        fun setRewardedId(rewardedId: String) {
            this.rewardedId = rewardedId
        }

        /**
         * Appends without checking, so adding the same device twice stores it twice.
         */
        fun addTestDevice(testDevice: String) {
            this.testDevices.add(testDevice)
        }

        fun setMode(mode: Mode) {
            this.mode = mode
        }

        fun setPreload(preload: Boolean) {
            this.preload = preload
        }

        fun setPreloadDelay(preloadDelay: Long) {
            this.preloadDelay = preloadDelay
        }

        fun setLoadTimeout(loadTimeout: Int) {
            this.loadTimeout = loadTimeout
        }
    }
}
