/*
 * Robolectric tests of the main screen, run through the shared Host helper: each test launches
 * MainActivity, feeds GPS fixes with Host.fix and performs user actions with Host.act. It then
 * checks view texts, the clipboard, toasts, started intents or saved rows. The address test
 * replaces the platform Geocoder with AddressBook, whose static list decides the place found, and
 * uses sleeps because lookups and saves run off the main thread.
 */
package com.quanoria.android.apps.gps.coordinates

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.location.LocationManager
import android.provider.Settings
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.core.view.GravityCompat
import com.quanoria.android.apps.gps.coordinates.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    /**
     * Reads the shown text of a TextView by id; every screen assertion below goes through it.
     */
    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    @Test
    fun fixesShowDecimalConvertedAndAccuracy() {
        val activity = Host.launch().get()
        assertEquals("---", text(activity, R.id.latitude_text))
        Host.fix(52.2297, 21.0122, accuracy = 4f)
        Host.fix(-33.8568, -151.2153, accuracy = null)
        // Only the second fix is shown; decimal degrees keep six places and a trailing space.
        assertEquals("-33.856800 ", text(activity, R.id.latitude_text))
        assertEquals("-151.215300 ", text(activity, R.id.longitude_text))
        // Worked number: 33.8568 gives 33°, 0.8568 × 60 = 51.408 gives 51', 0.408 × 60 = 24.48";
        // the minus sign becomes S, and the same steps turn -151.2153 into W 151°12'55.08".
        assertEquals("S 33°51'24.48\"", text(activity, R.id.convertedLatitude_text))
        assertEquals("W 151°12'55.08\"", text(activity, R.id.convertedLongitude_text))
        // a fix with no accuracy keeps the last one
        assertEquals("4 m", text(activity, R.id.accuracyText))
    }

    @Test
    fun gpsOffAsksForTheSettingsAndRestartsUpdatesOnReturn() {
        val locationManager = Host.app.getSystemService(LocationManager::class.java)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        val activity = Host.launch(grantLocation = false).get()
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, request.intent.action)
        // 367 is the app's request code for the location settings screen; the result below is
        // delivered for this same intent.
        assertEquals(367, request.requestCode)

        shadowOf(Host.app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        Host.fix(1.0, 2.0)
        // Updates do not start while the settings screen is open, so this fix changes nothing even
        // with GPS on.
        assertEquals("---", text(activity, R.id.latitude_text))
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        Host.fix(10.5, 20.25)
        assertEquals("10.500000 ", text(activity, R.id.latitude_text))
    }

    @Test
    fun longPressCopiesTheValue() {
        val activity = Host.launch().get()
        Host.fix(52.2297, 21.0122)
        Host.act(activity, "long:convertedLatitude_text")
        val clipboard = activity.getSystemService(ClipboardManager::class.java)
        assertEquals("N 52°13'46.92\"", clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals(activity.getString(R.string.dataCopied), Host.toast())
    }

    private fun address(city: String) = Address(Locale.ENGLISH).apply {
        locality = city
        thoroughfare = "Main Street"
        subThoroughfare = "7"
        countryName = "Poland"
        postalCode = "00-001"
        adminArea = "Mazovia"
    }

    /**
     * Saves the current fix with the add-location action and its confirm button, then reads the
     * newest row's city; the sleep gives the database write time to finish.
     */
    private fun savedCity(activity: MainActivity): String? {
        Host.act(activity, "action_add_location")
        Host.act(activity, "button1")
        Thread.sleep(300)
        return Saved.rows().last().city
    }

    @Test
    @Config(shadows = [AddressBook::class])
    fun addressIsLookedUpOnTheFirstFixAndThenEveryEleventh() {
        val activity = Host.launch().get()
        AddressBook.addresses = listOf(address("Warsaw"))
        Host.fix(52.2297, 21.0122)
        Thread.sleep(300)
        // The first fix triggers a lookup, so the Warsaw address is stored with it.
        assertEquals("Warsaw", savedCity(activity))

        AddressBook.addresses = listOf(address("Krakow"))
        // Fixes two to eleven do no lookup, so the Krakow address stays unseen and Warsaw is still
        // saved.
        repeat(10) { Host.fix(50.0 + it, 19.9) }
        Thread.sleep(300)
        assertEquals("Warsaw", savedCity(activity))
        // The twelfth fix, the eleventh after the first lookup, looks up again and picks up
        // Krakow.
        Host.fix(50.06, 19.94)
        Thread.sleep(300)
        assertEquals("Krakow", savedCity(activity))
    }

    @Test
    fun mapsButtonOpensTheFixInAMapsApp() {
        val activity = Host.launch().get()
        Host.act(activity, "goto_maps")
        assertEquals(activity.getString(R.string.noDataShare), Host.toast())

        Host.fix(52.2297, 21.0122)
        Host.act(activity, "goto_maps")
        val chooser = Host.startedActivity()
        // The chooser wraps a geo URI holding the raw coordinates and a fixed label, aimed at the
        // Google Maps package.
        val intent = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("geo:0,0?q=52.2297,21.0122(My location)", intent.data.toString())
        assertEquals("com.google.android.apps.maps", intent.`package`)
    }

    @Test
    fun homeButtonOpensTheDrawer() {
        val activity = Host.launch().get()
        Host.act(activity, "home")
        // The drawer opens with an animation, so frames run before checking it.
        Host.frames(activity)
        assertTrue(activity.findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(GravityCompat.START))
        assertNull(Host.startedActivity())
    }
}

/** The platform's geocoding service, as a test sets it up: it knows the addresses given to it. */
@Implements(Geocoder::class)
class AddressBook {
    companion object {
        var addresses: List<Address> = emptyList()
    }

    /**
     * Every lookup answers with the whole static list, whatever the coordinates or maxResults.
     */
    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> = addresses
}
