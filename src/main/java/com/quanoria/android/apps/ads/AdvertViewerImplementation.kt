/*
 * Runs the banner, interstitial and rewarded-video adverts for one activity, and is itself the
 * rewarded video's listener. A rewarded request shows a LoadingDialog, then loads the video or
 * reuses one already loaded. On close it runs the caller's callback only if LockedHelper was
 * unlocked by a reward. The loader also acts as a flag: the callbacks act only while it is still
 * showing, so a timed-out request is dropped. onPause, onResume and onDestroy pass the lifecycle
 * on to the banner and the video.
 */
package com.quanoria.android.apps.ads

import android.app.Activity
import android.view.View
import android.widget.RelativeLayout
import android.widget.Toast
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.reward.RewardItem
import com.google.android.gms.ads.reward.RewardedVideoAd
import com.google.android.gms.ads.reward.RewardedVideoAdListener

class AdvertViewerImplementation(private val activity: Activity, viewId: Int?) : AdvertViewer, RewardedVideoAdListener {

    /**
     * Field initialisers run before the init block, so initAds has already run when the block
     * below reads adRequest.
     */
    private val advertHelper = AdvertHelper(activity).apply { initAds() }
    private val rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(activity)
    private val adView: AdView?
    private val interstitialViewer: InterstitialViewer
    private val lockedHelper: LockedHelper
    /**
     * The continuation for the current rewarded request, set by showRewardedAdd and cleared by
     * invokeCallback.
     */
    private var callback: (() -> Unit)? = null
    /**
     * This is non-null only while the loader is on screen, and its dismiss listener resets it. The
     * ad callbacks read it as "the user is still waiting".
     */
    private var loadingDialog: LoadingDialog? = null

    init {
        if (Keys.preload) {
            rewardedVideoAd.loadAd(Keys.rewardedId, advertHelper.adRequest)
        }

        // A null viewId gives no banner. So does a view that is missing or is not a
        // RelativeLayout, or NO_ADS mode; each of these leaves adView null.
        adView = viewId?.let {
            val adContainer = activity.findViewById<View>(viewId) as? RelativeLayout
            addAdvertToContainer(activity, adContainer)?.also {
                it.loadAd(advertHelper.adRequest)
            }
        }

        interstitialViewer = InterstitialViewer(activity, advertHelper).also {
            // Passing false only preloads, and this does nothing at all when Keys.preload is off.
            it.loadInterstitial(false)
        }

        lockedHelper = LockedHelper(activity, this)
    }

    override fun checkRewarded(callback: () -> Unit) {
        lockedHelper.initLockedAvert(callback)
    }

    override fun checkInterstitial(callback: () -> Unit) {
        interstitialViewer.checkInterstitialCounter(callback)
    }

    override fun callInterstitial(callback: () -> Unit) {
        interstitialViewer.showInterstitial(callback)
        // Set the counter below zero so the next interstitial needs more actions than usual
        advertHelper.sharedPreferences.edit().putInt(
            interstitialViewer.interstitialCounterKey,
            -(Keys.interstitialCounter / 1.5).toInt()
        ).apply()
    }

    override fun isRewardedLocked(): Boolean = lockedHelper.isLocked()

    /**
     * The elvis to Unit keeps the return type Unit when there is no banner.
     */
    override fun onPause() = adView?.pause() ?: Unit

    override fun onResume() = adView?.resume() ?: Unit

    override fun onDestroy() {
        // The rewarded video holds this listener, and with it the activity.
        rewardedVideoAd.destroy(activity)
        adView?.destroy()
    }


    /**
     * Shows the rewarded video and runs callback once it is closed after a reward. When offline it
     * only shows a toast and never calls back.
     */
    fun showRewardedAdd(callback: () -> Unit) {
        if (advertHelper.isOnline()) {
            showLoader()
            this.callback = callback

            // The listener is set before loading so that the load result reaches the callbacks
            // below.
            rewardedVideoAd.rewardedVideoAdListener = this
            if (rewardedVideoAd.isLoaded) {
                // An already loaded video goes through the same path as a fresh load, so the
                // loader check in onRewardedVideoAdLoaded still applies.
                advertHelper.callWithDelay {
                    onRewardedVideoAdLoaded()
                }
            } else {
                rewardedVideoAd.loadAd(Keys.rewardedId, advertHelper.adRequest)
            }
        } else {
            Toast.makeText(activity, R.string.noInternet, Toast.LENGTH_LONG).show()
        }
    }

    private fun addAdvertToContainer(context: Activity, adContainer: RelativeLayout?): AdView? {
        if (adContainer != null && Keys.mode != AdvertViewer.Mode.NO_ADS) {
            return AdView(context).apply {
                adSize = AdSize.SMART_BANNER
                adUnitId = Keys.bannerId
                adContainer.addView(this)
            }
        }
        return null
    }

    override fun onRewardedVideoAdLoaded() {
        // A null loader means the wait timed out or no request is pending, so the video is kept
        // instead of shown.
        if (loadingDialog != null) {
            if (advertHelper.isActivityRunning()) {
                rewardedVideoAd.show()
            }
        }
        hideLoader()
    }

    override fun onRewardedVideoAdOpened() {
        hideLoader()
    }

    override fun onRewardedVideoCompleted() {
        hideLoader()
    }

    /**
     * Unlocking here is what lets onRewardedVideoAdClosed run the callback.
     */
    override fun onRewarded(p0: RewardItem?) {
        lockedHelper.unlock()
        hideLoader()
    }

    override fun onRewardedVideoStarted() {
        hideLoader()
    }

    override fun onRewardedVideoAdFailedToLoad(errorCode: Int) {
        // This acts only while a request is waiting. On a no-fill error the reward is granted
        // anyway and an interstitial is shown instead, with the callback run after it. Other
        // errors only show a toast.
        if (advertHelper.isActivityRunning() && loadingDialog != null) {
            if (errorCode == AdRequest.ERROR_CODE_NO_FILL) {
                lockedHelper.unlock()
                interstitialViewer.showInterstitial {
                    invokeCallback()
                }
            } else {
                Toast.makeText(activity, R.string.noAdvert, Toast.LENGTH_SHORT).show()
            }
        }
        hideLoader()
    }

    override fun onRewardedVideoAdLeftApplication() {
        hideLoader()
    }

    override fun onRewardedVideoAdClosed() {
        // Closing before the reward leaves the helper locked, so the callback is skipped.
        if (!lockedHelper.isLocked()) {
            invokeCallback()
        }
        hideLoader()
    }

    private fun invokeCallback() {
        try {
            // If the activity is no longer running the callback is dropped. It is cleared either
            // way, so a later close or failure cannot run it a second time.
            if (advertHelper.isActivityRunning()) {
                callback?.invoke()
            }
            callback = null
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    private fun showLoader() {
        loadingDialog = LoadingDialog(Keys.loadTimeout, activity).apply {
            setOnDismissListener {
                // isTimeout is set by the dialog's own timer, so the toast appears only when the
                // wait ran out and not when hideLoader dismissed the dialog.
                if (loadingDialog?.isTimeout == true) {
                    Toast.makeText(this@AdvertViewerImplementation.activity, R.string.noAdvert, Toast.LENGTH_SHORT).show()
                }
                loadingDialog = null
            }
            show()
        }
    }

    private fun hideLoader() {
        // Dismissing fires the listener above, which clears loadingDialog; when there is no loader
        // this does nothing.
        loadingDialog?.dismiss()
    }
}
