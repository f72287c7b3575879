/*
 * Shows an interstitial ad on every timesToShow-th call made while online, and otherwise runs the
 * caller's continuation at once. checkInterstitialCounter keeps a call count in default shared
 * preferences. When the count reaches the threshold, showInterstitial resets it, opens a loading
 * dialog and starts the ad load. The pending continuation is stored in callBack and runs on load
 * failure, on ad close, or when the loader times out. loadingDialog also acts as a flag: a load
 * result is acted on only while it is still non-null.
 */
package com.quanoria.android.apps.ads

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.preference.PreferenceManager

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.reward.RewardItem
import com.google.android.gms.ads.reward.RewardedVideoAdListener

class InterstitialHelper(private val timesToShow: Int, private val interstitialAdUnit: String, private val activity: Activity, private val getAdRequest: () -> AdRequest) : RewardedVideoAdListener {

    private val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity)
    private val interstitialCounterKey = "interstitialCounterKey"
    internal var callBack: (() -> Unit)? = null
    private var interstitialAd: InterstitialAd? = null
    private var loadingDialog: LoadingDialog? = null

    /**
     * True only when an active network exists and reports itself connected; a missing network
     * counts as offline.
     */
    private fun isOnline(): Boolean {
        val cm = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        val netInfo: NetworkInfo? = cm.activeNetworkInfo
        return !(netInfo == null || !netInfo.isConnected)
    }

    fun checkInterstitialCounter(callBack: () -> Unit) {
        // Clears any continuation left from an earlier ad, so a late close event from that ad does
        // nothing.
        this.callBack = null

        if (isOnline()) {
            // Offline calls skip this and leave the count untouched. With timesToShow 3 the stored
            // value goes 0 to 1, then 1 to 2, then 2 to 3, which shows the ad and resets the count
            // to 0.
            val i = sharedPreferences.getInt(interstitialCounterKey, 0)
            sharedPreferences.edit().putInt(interstitialCounterKey, i + 1).apply()
            if (i + 1 >= timesToShow) {
                showInterstitial(callBack)
                return
            }
        }

        callBack()
    }

    fun showInterstitial(callBack: () -> Unit) {
        this.callBack = callBack
        sharedPreferences.edit().putInt(interstitialCounterKey, 0).apply()
        showLoader()
        loadInterstitial()
    }

    private fun loadInterstitial() {
        interstitialAd = InterstitialAd(activity)
        interstitialAd?.adUnitId = interstitialAdUnit
        interstitialAd?.setRewardedVideoAdListener(this)
        interstitialAd?.adListener = object : AdListener() {
            override fun onAdFailedToLoad(p0: Int) {
                super.onAdFailedToLoad(p0)
                // Runs the continuation only if the loader has not already timed out and run it
                // itself.
                if (loadingDialog != null) callBack?.invoke()
                hideLoader()
            }

            override fun onAdLoaded() {
                super.onAdLoaded()
                // hideLoader then dismisses the loader, and its dismiss listener sets it back to
                // null.
                if (loadingDialog != null) displayInterstitial()
                hideLoader()
            }

            // A standard interstitial reports its close here, not to the rewarded listener.
            override fun onAdClosed() {
                super.onAdClosed()
                onRewardedVideoAdClosed()
            }
        }
        interstitialAd?.loadAd(getAdRequest())
    }

    private fun displayInterstitial() {
        if (!activity.isFinishing) interstitialAd?.show()
    }

    private fun showLoader() {
        loadingDialog = LoadingDialog(15, activity)
        loadingDialog?.show()
        loadingDialog?.setOnDismissListener {
            // On timeout the user goes on without an ad; a later load result finds no loader.
            if (loadingDialog?.isTimeout == true) callBack?.invoke()
            loadingDialog = null
        }
    }

    private fun hideLoader() {
        loadingDialog?.dismiss()
    }

    override fun onRewarded(p0: RewardItem?) {
    }

    /**
     * Reached both from the rewarded listener and from the interstitial's onAdClosed, so closing
     * either kind of ad continues the caller's flow.
     */
    override fun onRewardedVideoAdClosed() {
        callBack?.invoke()
    }

    override fun onRewardedVideoAdLeftApplication() {
    }

    override fun onRewardedVideoAdLoaded() {
    }

    override fun onRewardedVideoAdOpened() {
    }

    override fun onRewardedVideoCompleted() {
    }

    override fun onRewardedVideoStarted() {
    }

    override fun onRewardedVideoAdFailedToLoad(p0: Int) {
    }
}
