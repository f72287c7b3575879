/*
 * Tests of the drawer and SOS actions. Each action sends its text through the system chooser, and
 * without a fix it shows the noDataShare toast instead. The SMS and share texts are checked in
 * full, with coordinates in degree-minute-second form and a maps link. The rate and more-apps
 * items need an installed activity that handles market and https links; until one exists, they
 * only show a toast.
 */
package com.quanoria.android.apps.gps.coordinates

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import androidx.preference.PreferenceManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DrawerJobsTest {

    /**
     * Checks that the started activity is the chooser, then returns the intent it wraps.
     */
    private fun chosen(): Intent = Host.startedActivity()!!.let {
        assertEquals(Intent.ACTION_CHOOSER, it.action)
        it.getParcelableExtra(Intent.EXTRA_INTENT)!!
    }

    @Test
    fun sosSendsTheCoordinatesToTheRescueNumber() {
        PreferenceManager.getDefaultSharedPreferences(Host.app).edit()
            .putString("rescueNumber", "112").putString("rescueMessage", "Help, I am hurt").apply()
        val activity = Host.launch().get()
        Host.act(activity, "tab_sos")
        assertEquals(activity.getString(R.string.noDataShare), Host.toast())

        Host.fix(52.2297, 21.0122)
        Host.act(activity, "draw_sms")
        val sms = chosen()
        assertEquals(Uri.parse("sms:112"), sms.data)
        // 52.2297° gives 0.2297 × 60 = 13.782′, which is 13′ and 0.782 × 60 = 46.92″, hence N
        // 52°13'46.92".
        assertEquals("My location:\nLatitude: N 52°13'46.92\"\nLongitude: E 21°0'43.92\"\n" +
                "https://maps.google.com/?q=52.2297,21.0122\nHelp, I am hurt", sms.getStringExtra("sms_body"))

        // the SOS tab sends too, and the selection goes back to the tab before it
        Host.act(activity, "tab_sos")
        assertEquals(Uri.parse("sms:112"), chosen().data)
        // After sending, the SOS tab does not stay selected; the selection returns to tab_main,
        // the tab chosen before it.
        assertEquals(R.id.tab_main, activity.findViewById<com.google.android.material.bottomnavigation.BottomNavigationView>(R.id.navigation).selectedItemId)
    }

    @Test
    fun shareSendsTheCurrentCoordinatesAsText() {
        val activity = Host.launch().get()
        Host.act(activity, "draw_share")
        assertEquals(activity.getString(R.string.noDataShare), Host.toast())

        Host.fix(52.2297, 21.0122, accuracy = 12f)
        Host.act(activity, "draw_share")
        val share = chosen()
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("text/plain", share.type)
        val text = share.getStringExtra(Intent.EXTRA_TEXT)!!
        // Only the start of the text is checked; an accuracy of 12f prints as "12 m".
        assertTrue(text, text.startsWith("Latitude (LAT): 52.229700 \nN 52°13'46.92\"\nLongitude (LONG): 21.012200 \nE 21°0'43.92\"\n" +
                "https://maps.google.com/?q=52.2297,21.0122\n\nAccuracy: 12 m\n"))
    }

    @Test
    fun appItemsShareRateAndShowMoreApps() {
        val activity = Host.launch().get()
        Host.act(activity, "share_app")
        assertTrue(chosen().getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("Try GPS Coordinates to see and share"))

        Host.act(activity, "rate_us")
        // With no activity to open the store links, both items show the noApplicationToOpenWith
        // toast.
        assertEquals(activity.getString(R.string.noApplicationToOpenWith), Host.toast())
        Host.act(activity, "more_app")
        assertEquals(activity.getString(R.string.noApplicationToOpenWith), Host.toast())

        val store = ComponentName("com.example.store", "com.example.store.Details")
        shadowOf(Host.app.packageManager).addActivityIfNotPresent(store)
        // Once a store activity accepts market and https VIEW intents, rate_us opens the market
        // link and more_app opens a play.google.com page.
        shadowOf(Host.app.packageManager).addIntentFilterForActivity(store, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("market")
            addDataScheme("https")
        })
        Host.act(activity, "rate_us")
        assertEquals(Uri.parse("market://details?id=com.quanoria.android.apps.gps.coordinates"), Host.startedActivity()!!.data)
        Host.act(activity, "more_app")
        assertEquals("play.google.com", Host.startedActivity()!!.data!!.host)
    }
}
