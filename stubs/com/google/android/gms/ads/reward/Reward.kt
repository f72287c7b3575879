// Stand-in for Google Mobile Ads rewarded video (an ad service that cannot be reached here):
// every load fails with no fill.
package com.google.android.gms.ads.reward

import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.failWithNoFill

class RewardItem(val type: String, val amount: Int)

interface RewardedVideoAdListener {
    fun onRewarded(p0: RewardItem?)
    fun onRewardedVideoAdLeftApplication()
    fun onRewardedVideoAdClosed()
    fun onRewardedVideoAdFailedToLoad(errorCode: Int)
    fun onRewardedVideoAdLoaded()
    fun onRewardedVideoAdOpened()
    fun onRewardedVideoStarted()
    fun onRewardedVideoCompleted()
}

class RewardedVideoAd {
    var rewardedVideoAdListener: RewardedVideoAdListener? = null
    val isLoaded = false

    fun loadAd(adUnitId: String, request: AdRequest) =
        failWithNoFill { rewardedVideoAdListener?.onRewardedVideoAdFailedToLoad(it) }

    fun show() {}

    fun destroy(context: Context) {
        rewardedVideoAdListener = null
    }
}
