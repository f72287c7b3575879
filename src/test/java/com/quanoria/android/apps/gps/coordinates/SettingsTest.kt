/*
 * Checks that preference changes made through SettingsFragment take effect where the app reads
 * them: the GPS request, the coordinate format, the rescue-number summary, the colour picker, the
 * contact mail and the language. Each test opens the settings tab first. After setting a value it
 * runs Host.idle, so listeners have run before anything is checked.
 */
package com.quanoria.android.apps.gps.coordinates

import android.content.Intent
import android.graphics.Color
import android.location.LocationManager
import android.view.ViewGroup
import android.widget.TextView
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceManager
import com.quanoria.android.apps.gps.coordinates.settings.SettingsFragment
import com.takisoft.preferencex.EditTextPreference
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    /**
     * Read again on each use, so assertions see the latest stored values.
     */
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(Host.app)

    private fun settings(activity: androidx.fragment.app.FragmentActivity): SettingsFragment {
        Host.act(activity, "tab_settings")
        // single fails if the tab holds no settings fragment or more than one.
        return activity.supportFragmentManager.fragments.filterIsInstance<SettingsFragment>().single()
    }

    @Test
    fun formatAndIntervalsTakeEffectWhereTheyAreRead() {
        val controller = Host.launch()
        val activity = controller.get()
        Host.fix(52.2297, 21.0122)
        val fragment = settings(activity)
        assertEquals("3.01 (76)", fragment.findPreference<Preference>("version")!!.summary)

        fragment.findPreference<ListPreference>("locationType")!!.value = "1"
        fragment.findPreference<ListPreference>("timeInterval")!!.value = "2"
        fragment.findPreference<ListPreference>("distanceInterval")!!.value = "3"
        Host.idle()
        val requests = shadowOf(Host.app.getSystemService(LocationManager::class.java)).getLocationRequests(LocationManager.GPS_PROVIDER)
        // The change replaces the GPS request instead of adding one, so exactly one request stays,
        // with the new interval and distance.
        assertEquals(1, requests.size)
        assertEquals(10_000L, requests[0].intervalMillis)
        assertEquals(500f, requests[0].minUpdateDistanceMeters)

        Host.act(activity, "tab_main")
        Host.fix(52.2297, 21.0122)
        // Format "1" now applies: 0.2297 × 60 = 13.782 minutes.
        assertEquals("N 52°13.782'", activity.findViewById<TextView>(R.id.convertedLatitude_text).text.toString())
    }

    @Test
    fun rescueNumberColourAndContact() {
        val activity = Host.launch().get()
        val fragment = settings(activity)
        val number = fragment.findPreference<EditTextPreference>("rescueNumber")!!
        assertEquals(activity.getString(R.string.rescueNumberDesc), number.summary)
        number.text = "112"
        Host.idle()
        assertEquals("112", number.summary)
        // Clearing the number removes the key rather than storing an empty string, and the summary
        // falls back to the description.
        number.text = ""
        Host.idle()
        assertEquals(null, prefs.getString("rescueNumber", null))
        assertEquals(activity.getString(R.string.rescueNumberDesc), number.summary)

        fragment.findPreference<Preference>("color2")!!.performClick()
        Host.idle()
        // The picker dialog's content is a group of swatch views; the third one is clicked.
        val swatches = Host.dialog()!!.window!!.decorView.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        swatches.getChildAt(2).performClick()
        assertEquals(0xFFD32F2F.toInt(), prefs.getInt("color2", Color.WHITE))

        fragment.findPreference<Preference>("contactUs")!!.performClick()
        val mail = Host.startedActivity()!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto:", mail.dataString)
        // The contact mail goes through a chooser wrapping a SENDTO mailto intent, with the
        // address in EXTRA_EMAIL.
        assertEquals(listOf("contact@developer.example"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
    }

    @Test
    fun languageChangeRecreatesTheAppInTheNewLocale() {
        val controller = Host.launch()
        val fragment = settings(controller.get())
        fragment.findPreference<ListPreference>("language4")!!.value = "2"
        Host.idle()
        // controller.get() returns the recreated activity, whose locale is now German.
        assertEquals("de", controller.get().resources.configuration.locales[0].language)
        // the old screen stopped its updates: only the new one listens
        assertEquals(1, shadowOf(Host.app.getSystemService(LocationManager::class.java)).getLocationRequests(LocationManager.GPS_PROVIDER).size)
    }
}
