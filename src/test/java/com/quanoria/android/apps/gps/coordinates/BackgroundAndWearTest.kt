/*
 * Tests of what runs outside the screen: how long the GPS listener lives once the app is in the
 * background, and the exchange with a watch. Fixes and messages go out through the wearable data
 * client, a close-listener service reports task removal, and a listener service starts the app on
 * request from the watch.
 */
package com.quanoria.android.apps.gps.coordinates

import android.content.Intent
import android.location.LocationManager
import android.widget.TextView
import androidx.preference.PreferenceManager
import com.google.android.gms.wearable.Wearable
import com.google.android.gms.wearable.WearableListenerService
import com.quanoria.android.apps.gps.coordinates.main.MainActivity
import com.quanoria.android.apps.gps.coordinates.wear.CloseListenerService
import com.quanoria.android.apps.gps.coordinates.wear.ListenerServiceFromWear
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BackgroundAndWearTest {

    /**
     * Counts the live GPS requests on the shadow location manager: 1 means listening, 0 means
     * stopped.
     */
    private fun listening() = shadowOf(Host.app.getSystemService(LocationManager::class.java))
        .getLocationRequests(LocationManager.GPS_PROVIDER).size

    @Test
    fun gpsStopsAfterTheChosenTimeInTheBackgroundAndResumeRestartsIt() {
        // With "gpsAlive2" at "0", the listener is still on after 29 s in the background and off
        // by 31 s.
        PreferenceManager.getDefaultSharedPreferences(Host.app).edit().putString("gpsAlive2", "0").apply()
        val controller = Host.launch()
        controller.pause().stop()
        Host.idle(29_000)
        assertEquals(1, listening())
        Host.idle(2_000)
        assertEquals(0, listening())

        // Back in the foreground, one request is registered again and new fixes reach the screen.
        controller.restart().start().resume()
        Host.idle()
        assertEquals(1, listening())
        Host.fix(48.8584, 2.2945)
        // The latitude shows with six decimals and a trailing space, so 48.8584 becomes "48.858400
        // ".
        assertEquals("48.858400 ", controller.get().findViewById<TextView>(R.id.latitude_text).text.toString())
    }

    @Test
    fun watchGetsEachFixStartsTheAppAndHearsWhenItCloses() {
        val controller = Host.launch()
        Host.fix(52.2297, 21.0122)
        // Each fix is put under "/data" in both decimal and degree-minute-second form.
        val data = Wearable.getDataClient(Host.app).dataItems["/data"]!!
        assertEquals("52.229700 ", data.getString("/latitude_mobile_app"))
        // 21.0122° is 21° plus 0.0122 × 60 = 0.732′, which is 0′ and 0.732 × 60 = 43.92″.
        assertEquals("E 21°0'43.92\"", data.getString("/longitude_minutes_mobile_app"))

        // the close listener runs beside the app and tells the watch when the task is removed
        val service = shadowOf(Host.app).nextStartedService
        assertEquals(CloseListenerService::class.java.name, service.component!!.className)
        // Removing the task makes the service put "/stop_mobile_app" under "/message".
        Robolectric.buildService(CloseListenerService::class.java, service).create().get().onTaskRemoved(service)
        assertEquals("/stop_mobile_app", Wearable.getDataClient(Host.app).dataItems["/message"]!!.getString("message_data"))
        controller.pause().stop().destroy()

        val message = Intent().putExtra(WearableListenerService.EXTRA_PATH, "/start_mobile_app")
        // A "/start_mobile_app" path from the watch starts MainActivity as a new task, since a
        // service has no task of its own.
        Robolectric.buildService(ListenerServiceFromWear::class.java, message).create().startCommand(0, 1)
        val start = Host.startedActivity()!!
        assertEquals(MainActivity::class.java.name, start.component!!.className)
        assertTrue(start.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }
}
