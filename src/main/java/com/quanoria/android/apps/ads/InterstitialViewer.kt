/*
 * Shows full-screen interstitials, either after a number of user actions counted in shared
 * preferences or on demand, then runs a continuation. showInterstitial resets the counter, shows a
 * LoadingDialog, and loads the ad or reuses a preloaded one. The AdListener shows the ad only
 * while the loader is still up. On close it invokes the stored callback and preloads the next ad.
 * When ads are off or the device is offline, the callback runs at once without an advert; after a
 * failed load or a timeout it runs from the loader's handlers.
 */
package com.quanoria.android.apps.ads

import android.app.Activity
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.reward.RewardItem
import com.google.android.gms.ads.reward.RewardedVideoAdListener

/**
 * Only onRewardedVideoAdClosed is used, to continue after the interstitial closes; a standard
 * interstitial's close reaches it through the AdListener's onAdClosed.
 */
class InterstitialViewer(
    private val activity: Activity,
    private val advertHelper: AdvertHelper
) : RewardedVideoAdListener {

    private val interstitialAd: InterstitialAd = InterstitialAd(activity).apply {
        adUnitId = Keys.interstitialId
    }
    private var callBack: (() -> Unit)? = null
    val interstitialCounterKey = "interstitialCounterKey"
    private var loadingDialog: LoadingDialog? = null

    /**
     * Counts one action per call. For example, with Keys.interstitialCounter at 3: a stored 0
     * writes 1 and 1 < 3 runs the callback; a stored 1 writes 2; a stored 2 writes 3, and 3 ≥ 3
     * shows the interstitial.
     */
    fun checkInterstitialCounter(callBack: () -> Unit) {
        advertHelper.sharedPreferences.let { sharedPrefs ->
            val interstitialCounter = sharedPrefs.getInt(interstitialCounterKey, 0)

            sharedPrefs.edit().putInt(interstitialCounterKey, interstitialCounter + 1).apply()

            if (interstitialCounter + 1 >= Keys.interstitialCounter) {
                showInterstitial(callBack)
            } else {
                callBack.invoke()
            }
        }
    }

    fun showInterstitial(callBack: () -> Unit) {
        // In this else case the counter is not reset, so the next checkInterstitialCounter call
        // tries to show again.
        if (Keys.mode != AdvertViewer.Mode.NO_ADS && advertHelper.isOnline()) {
            this.callBack = callBack
            advertHelper.sharedPreferences.apply { edit().putInt(interstitialCounterKey, 0).apply() }
            showLoader()
            loadInterstitial(true)
        } else {
            callBack.invoke()
        }
    }

    fun loadInterstitial(showAfterLoad: Boolean) {
        interstitialAd.setRewardedVideoAdListener(this)

        // A preload request is ignored when preloading is off.
        if (!showAfterLoad && !Keys.preload) {
            return
        }

        // An ad already loaded by a preload is shown straight away. A loaded ad with showAfterLoad
        // false is simply kept.
        if (interstitialAd.isLoaded) {
            if (showAfterLoad) {
                advertHelper.callWithDelay {
                    displayInterstitial()
                    hideLoader()
                }
            }
        } else {
            interstitialAd.apply {
                // The listener is replaced on each load and captures that call's showAfterLoad.
                adListener = object : AdListener() {
                    override fun onAdFailedToLoad(errorCode: Int) {
                        super.onAdFailedToLoad(errorCode)
                        // A failed preload has no loader, so it is ignored. A failure while the
                        // user waits lets them carry on without an ad.
                        if (loadingDialog != null) {
                            invokeCallback()
                        }
                        hideLoader()
                    }

                    override fun onAdLoaded() {
                        super.onAdLoaded()
                        if (showAfterLoad) {
                            // displayInterstitial runs before hideLoader so that its loader check
                            // still sees the waiting state.
                            displayInterstitial()
                        }
                        hideLoader()
                    }

                    override fun onAdClosed() {
                        super.onAdClosed()
                        // Sending the close through the same handler runs the callback and starts
                        // preloading the next ad.
                        onRewardedVideoAdClosed()
                    }
                }
                loadAd(advertHelper.adRequest)
            }
        }
    }

    private fun invokeCallback() {
        try {
            if (advertHelper.isActivityRunning()) {
                callBack?.invoke()
            }
            callBack = null
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    private fun displayInterstitial() {
        // A null loader means the wait timed out and the callback already ran, so the ad is not
        // shown after the caller has moved on.
        if (advertHelper.isActivityRunning() && loadingDialog != null) {
            interstitialAd.show()
        }
    }

    private fun showLoader() {
        loadingDialog = LoadingDialog(Keys.loadTimeout, activity).apply {
            setOnDismissListener {
                // On timeout the callback runs so the caller continues. A normal hideLoader
                // dismissal leaves the callback to the close or failure handler.
                if (loadingDialog?.isTimeout == true) {
                    invokeCallback()
                }
                loadingDialog = null
            }
            show()
        }
    }

    private fun hideLoader() {
        loadingDialog?.dismiss()
    }

    override fun onRewardedVideoAdClosed() {
        invokeCallback()
        loadInterstitial(false)
    }

    override fun onRewardedVideoAdLeftApplication() {}

    override fun onRewardedVideoAdLoaded() {}

    override fun onRewarded(p0: RewardItem?) {}

    override fun onRewardedVideoCompleted() {}

    override fun onRewardedVideoAdFailedToLoad(p0: Int) {}

    override fun onRewardedVideoStarted() {}

    override fun onRewardedVideoAdOpened() {}
}
