// Stand-in for Google Mobile Ads (an ad service that cannot be reached here). Every load fails
// with ERROR_CODE_NO_FILL on the main thread, so the app's own no-fill fallbacks decide.
package com.google.android.gms.ads

import android.content.Context
import android.location.Location
import android.os.Handler
import android.os.Looper
import android.view.View
import com.google.android.gms.ads.reward.RewardedVideoAd

internal fun failWithNoFill(action: (Int) -> Unit) {
    Handler(Looper.getMainLooper()).post { action(AdRequest.ERROR_CODE_NO_FILL) }
}

class AdRequest private constructor() {
    class Builder {
        fun setLocation(location: Location) = this

        fun addTestDevice(device: String) = this

        fun build() = AdRequest()
    }

    companion object {
        const val ERROR_CODE_NO_FILL = 3
    }
}

open class AdListener {
    open fun onAdLoaded() {}

    open fun onAdFailedToLoad(errorCode: Int) {}

    open fun onAdClosed() {}
}

class AdSize private constructor() {
    companion object {
        val SMART_BANNER = AdSize()
    }
}

object MobileAds {
    fun initialize(context: Context, applicationCode: String) {}

    fun getRewardedVideoAdInstance(context: Context) = RewardedVideoAd()
}

/** A banner that stays empty: its load never fills. */
class AdView(context: Context) : View(context) {
    var adSize: AdSize? = null
    var adUnitId: String? = null

    fun loadAd(request: AdRequest) {}

    /** Holding no ad, it takes no room. */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) = setMeasuredDimension(0, 0)

    fun pause() {}

    fun resume() {}

    fun destroy() {}
}

class InterstitialAd(context: Context) {
    var adUnitId: String? = null
    var adListener: AdListener? = null
    val isLoaded = false

    fun setRewardedVideoAdListener(listener: com.google.android.gms.ads.reward.RewardedVideoAdListener) {}

    fun loadAd(request: AdRequest) = failWithNoFill { adListener?.onAdFailedToLoad(it) }

    fun show() {}
}
