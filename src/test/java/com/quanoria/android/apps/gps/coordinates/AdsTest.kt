/*
 * Robolectric tests of the ad flow in MainActivity. The banner container holds an AdView with the
 * banner id that keeps zero height, and Keys.interstitialCounter decides when an action is first
 * routed through an interstitial. With the counter set to 3, the first two shares run at once and
 * the third shows a LoadingDialog until the unfilled load lets it run. With the counter at 1, the
 * first share waits, and the test drives the ad listener by hand to show the share runs only once
 * the ad closes.
 */
package com.quanoria.android.apps.gps.coordinates

import android.content.Intent
import android.widget.RelativeLayout
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.material.navigation.NavigationView
import com.quanoria.android.apps.ads.Keys
import com.quanoria.android.apps.ads.LoadingDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AdsTest {

    @After
    fun resetKeys() {
        // The counter is shared static state, so resetting it keeps one test's count from changing
        // the next.
        Keys.interstitialCounter = 0
    }

    @Test
    fun bannerStaysEmptyAndEveryThirdActionTriesAnInterstitialFirst() {
        Keys.interstitialCounter = 3
        val activity = Host.launch().get()
        val banner = activity.findViewById<RelativeLayout>(R.id.adContainer).getChildAt(0) as AdView
        assertEquals(Keys.bannerId, banner.adUnitId)
        assertEquals(0, banner.height)

        Host.fix(52.2297, 21.0122)
        val drawer = activity.findViewById<NavigationView>(R.id.nav_view).menu
        repeat(2) {
            drawer.performIdentifierAction(R.id.draw_share, 0)
            // no loader: the action runs at once
            assertFalse(ShadowDialog.getLatestDialog()?.isShowing == true)
            assertEquals(Intent.ACTION_CHOOSER, Host.startedActivity()!!.action)
        }
        // This third share is the one routed through the interstitial.
        drawer.performIdentifierAction(R.id.draw_share, 0)
        val loader = ShadowDialog.getLatestDialog()
        assertTrue(loader is LoadingDialog && loader.isShowing)
        assertNull(Host.startedActivity())
        // no ad fills: the loader goes and the action runs
        Host.idle()
        assertFalse(loader.isShowing)
        assertEquals(Intent.ACTION_CHOOSER, Host.startedActivity()!!.action)
    }

    /**
     * Reads a private field by reflection, to reach the InterstitialAd held inside the activity's
     * advertViewer.
     */
    private fun Any.field(name: String): Any = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)!!

    @Test
    fun actionRunsWhenTheUserClosesAShownInterstitial() {
        Keys.interstitialCounter = 1
        val activity = Host.launch().get()
        Host.fix(52.2297, 21.0122)
        activity.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.draw_share, 0)
        assertTrue(ShadowDialog.getLatestDialog() is LoadingDialog)
        // the ad service fills this once: the ad shows, then the user closes it
        val ad = activity.field("advertViewer").field("interstitialViewer").field("interstitialAd") as InterstitialAd
        // A loaded ad alone does not run the action; only onAdClosed does.
        ad.adListener!!.onAdLoaded()
        assertNull(Host.startedActivity())
        ad.adListener!!.onAdClosed()
        assertEquals(Intent.ACTION_CHOOSER, Host.startedActivity()!!.action)
    }
}
