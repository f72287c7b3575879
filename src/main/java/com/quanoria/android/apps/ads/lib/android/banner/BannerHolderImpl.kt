/*
 * Keeps one ad view in a banner container in step with the host activity's lifecycle and the ads
 * config. Each start calls refreshBanner, which reads the banner state from the container's only
 * child and its tag, then builds and loads a new view, retries a failed one, or clears the
 * container when ads are disabled. Resume, pause and destroy are passed to the current ad view,
 * and destroy also unregisters the holder and hands it to adLoaderHolder.
 */
package com.quanoria.android.apps.ads.lib.android.banner

import adrequest.AdManagerRequestHolder
import adrequest.AdMobRequestHolder

import ads.Ads

import adsconfig.AdsSettings

import android.view.Gravity
import android.view.ViewGroup
import android.widget.RelativeLayout

import androidx.core.view.children
import androidx.core.view.updateLayoutParams
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

import banner.BannerAdListener
import banner.BannerSize
import banner.BannerState
import banner.EmptyBanner
import banner.FailedBanner
import banner.LoadedBanner
import banner.LoadingBanner

import c8.a_2

import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.BaseAdView
import com.google.android.gms.ads.admanager.AdManagerAdView

import logging.AdLogger

internal class BannerHolderImpl(
    private val fragment: FragmentActivity,
    private val adaptive: Boolean,
    private val bannerSize: BannerSize,
    private val container: RelativeLayout,
    private val adLoaderHolder: (BannerHolderImpl) -> Unit,
) : DefaultLifecycleObserver {

    private val adListener = BannerAdListener(this)

    init {
        // A lifecycle replays earlier events to a newly added observer, so onStart reaches
        // refreshBanner even if the activity has already started.
        fragment.lifecycle.addObserver(this)
    }

    // The ad view's tag holds the load result: true = loaded, false = failed, none = loading
    private fun getCurrentState(): BannerState {
        // An empty container, one with several children, or a non-ad child all read as
        // EmptyBanner.
        return when (val view = container.children.singleOrNull() as? BaseAdView) {
            null -> EmptyBanner
            else -> {
                when (view.tag as? Boolean) {
                    true -> LoadedBanner(view)
                    false -> FailedBanner(view)
                    null -> LoadingBanner(view)
                }
            }
        }
    }

    private fun loadAd(adView: BaseAdView) {
        // The request holder's type picks the view cast; any other result, null included, is
        // reported as a failure.
        when (val adRequest = Ads.createAdRequest { onAdFailed(it) }) {
            is AdManagerRequestHolder -> (adView as AdManagerAdView).loadAd(adRequest.request)
            is AdMobRequestHolder -> (adView as AdView).loadAd(adRequest.request)
            else ->
                onAdFailed(Ads.createAdError("adRequest is NULL"))
        }
    }

    private fun onAdFailed(adError: a_2?) {
        adError?.also {
            AdLogger.logError("BannerAd", true, adError, null)
        }
        // A null error marks the view loaded (tag true) and a non-null one failed (tag false).
        getCurrentState().adView()?.tag = adError == null
    }

    fun refreshBanner() {
        // Loading and loaded banners match no branch below, so repeated starts leave a working ad
        // alone.
        val currentState = getCurrentState()

        if (!Ads.config().isEnabled()) {
            val adView = getCurrentState().adView()
            adView?.destroy()

            // The emptied container reads as EmptyBanner on the next refresh, which builds a fresh
            // view.
            container.removeAllViews()
            container.updateLayoutParams<ViewGroup.LayoutParams> {
                height = ViewGroup.LayoutParams.WRAP_CONTENT
                width = ViewGroup.LayoutParams.MATCH_PARENT
            }
        } else when {
            currentState is FailedBanner -> {
                val adView = currentState.view
                // Clearing the tag makes the reused view read as loading until a new result is
                // stored.
                adView.tag = null
                loadAd(adView)
            }

            currentState == EmptyBanner -> {
                container.gravity = Gravity.CENTER
                // Ordinal 1 picks an inline adaptive size and 0 or 2 an anchored one, both full
                // width.
                val size = when (bannerSize.ordinal) {
                    1 -> AdSize.getCurrentOrientationInlineAdaptiveBannerAdSize(fragment, AdSize.FULL_WIDTH)
                    0, 2 -> AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(fragment, AdSize.FULL_WIDTH)
                    else -> throw NoWhenBranchMatchedException()
                }

                container.updateLayoutParams<ViewGroup.LayoutParams> {
                    // With adaptive set, the container takes the ad's height in pixels before
                    // loading; otherwise it wraps its content.
                    height = if (adaptive) size.getHeightInPixels(fragment) else ViewGroup.LayoutParams.WRAP_CONTENT
                    width = ViewGroup.LayoutParams.MATCH_PARENT
                }

                // Ordinal 0 builds an AdView and 1 an AdManagerAdView; loadAd later casts the view
                // to match the request holder.
                val adView: BaseAdView = when ((Ads.config().settings as AdsSettings).networkType.ordinal) {
                    0 -> AdView(fragment)
                    1 -> AdManagerAdView(fragment)
                    else -> throw NoWhenBranchMatchedException()
                }
                adView.setAdSize(size)
                val config = Ads.config()
                adView.setAdUnitId(
                    if (config.isTestMode()) {
                        "ca-app-pub-3940256099942544/6300978111"
                    } else {
                        // Outside test mode a missing ad unit id throws before the view is added.
                        requireNotNull((config.settings as AdsSettings).bannerAdUnitId)
                    }
                )
                adView.setAdListener(adListener)
                container.addView(adView)
                loadAd(adView)
            }
        }
    }

    override fun onCreate(owner: LifecycleOwner) {
    }

    override fun onStart(owner: LifecycleOwner) {
        refreshBanner()
    }

    override fun onResume(owner: LifecycleOwner) {
        getCurrentState().adView()?.let { adView ->
            adView.resume()
        }
    }

    override fun onPause(owner: LifecycleOwner) {
        getCurrentState().adView()?.let { adView ->
            adView.pause()
        }
    }

    override fun onStop(owner: LifecycleOwner) {
    }

    override fun onDestroy(owner: LifecycleOwner) {
        // Removing the observer after destroying the view stops further callbacks before the
        // holder is handed on.
        getCurrentState().adView()?.let { adView ->
            adView.destroy()
        }
        fragment.lifecycle.removeObserver(this)
        adLoaderHolder(this)
    }
}
