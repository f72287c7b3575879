/*
 * Checks the values SettingsTools and TimeConverter derive from stored preferences, and the
 * fallback of the cool-apps catalog parser. Each helper writes its preference before calling the
 * function that reads it.
 */
package com.quanoria.android.apps.gps.coordinates

import androidx.preference.PreferenceManager
import com.free.android.app.coolappslibrary.models.CoolAppsModel
import com.free.android.app.coolappslibrary.online.CoolAppsJsonParser
import com.free.android.app.coolappslibrary.utils.CoolApps
import com.free.android.app.coolappslibrary.utils.CoolAppsCacheHelper
import com.quanoria.android.apps.gps.coordinates.drawing.DrawingPosition
import com.quanoria.android.apps.gps.coordinates.objects.TimeConverter
import com.quanoria.android.apps.gps.coordinates.settings.SettingsTools
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class RulesTest {

    /**
     * commit writes synchronously, so the very next read already sees the value.
     */
    private fun set(key: String, value: String) =
        PreferenceManager.getDefaultSharedPreferences(Host.app).edit().putString(key, value).commit()

    private fun format(type: String, latitude: Double, longitude: Double): Pair<String, String> {
        set("locationType", type)
        return SettingsTools.convertLatLng(latitude, longitude)
    }

    @Test
    fun coordinateFormats() {
        // Type "0" gives degrees, minutes and seconds: 52.2297 gives 52°, 0.2297 × 60 = 13.782
        // gives 13', and 0.782 × 60 = 46.92".
        assertEquals(Pair("N 52°13'46.92\"", "E 21°0'43.92\""), format("0", 52.2297, 21.0122))
        // Type "1" stops at decimal minutes: 0.8568 × 60 = 51.408'.
        assertEquals(Pair("S 33°51.408'", "W 151°12.918'"), format("1", -33.8568, -151.2153))
        assertEquals(Pair("N 52.229700 °", "W 0.127800 °"), format("2", 52.2297, -0.1278))
        assertEquals(Pair("---", "---"), SettingsTools.convertLatLng(null, 21.0))
        assertEquals("---", SettingsTools.shortenCoordinate(null))
        assertEquals("12 m", SettingsTools.shortenAccuracy(12.4))
    }

    private fun assertUtm(expected: String, east: Double, north: Double, utm: Pair<String, String>) {
        // Each part must read zone and band, a space, then metres, so the number is whatever
        // follows the first space.
        assertTrue(utm.toString(), utm.first.startsWith("$expected ") && utm.second.startsWith("$expected "))
        assertEquals(east, utm.first.substringAfter(' ').toDouble(), 1.0)
        assertEquals(north, utm.second.substringAfter(' ').toDouble(), 1.0)
    }

    /**
     * Zone 34 because (21.0122 + 180) / 6 = 33.5, floored plus one; band U covers 48° to 56°
     * north.
     */
    @Test
    fun utmZonesBandsAndTheSouthernFalseNorthing() {
        // reference values from the textbook transverse Mercator series on WGS84
        assertUtm("34U", 500833.24, 5786586.67, format("3", 52.2297, 21.0122))
        // Zone 56 since (151.2153 + 180) / 6 = 55.2; band H covers 40° to 32° south, and the
        // northing includes the 10,000,000 m false northing, so it stays positive.
        assertUtm("56H", 334900.57, 6252288.75, format("3", -33.8568, 151.2153))
    }

    @Test
    fun intervalsCloseTimeAndPositionFromTheSettings() {
        assertEquals(5000L, SettingsTools.getTimeInterval())
        assertEquals(5f, SettingsTools.getMoveInterval())
        assertEquals(60000, SettingsTools.getCloseTime())
        assertEquals(DrawingPosition.CENTER, SettingsTools.getPosition())
        set("timeInterval", "0"); set("distanceInterval", "4"); set("gpsAlive2", "2"); set("position2", "2")
        // Each setting stores a list index as a string; for example distance index "4" gives 1000
        // m.
        assertEquals(0L, SettingsTools.getTimeInterval())
        assertEquals(1000f, SettingsTools.getMoveInterval())
        assertEquals(300000, SettingsTools.getCloseTime())
        assertEquals(DrawingPosition.BOTTOM, SettingsTools.getPosition())
    }

    @Test
    fun timesAreWrittenInTheChosenLanguage() {
        // Fixes the time zone so the formatted day and hour do not depend on the machine.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        val time = 1_700_000_000_000
        assertEquals("Tuesday, 14 November", TimeConverter.getDate(time))
        assertEquals("2023", TimeConverter.getYear(time))
        assertEquals("10:13:20 PM", TimeConverter.getTime(time))
        set("language4", "2")
        assertEquals("Dienstag, 14 November", TimeConverter.getDate(time))
    }

    @Test
    fun catalogThatCannotBeReadFallsBackAndIsNotCached() {
        val parser = CoolAppsJsonParser(CoolApps.Builder().build())
        val cache = CoolAppsCacheHelper(Host.app)
        var failed = 0
        var list: List<CoolAppsModel>? = null
        // Three unusable inputs (an HTML page, an entry with only a name, and null) each call the
        // failure callback instead of the success one, and nothing is cached.
        parser.parseWholeList(cache, "<html>down</html>", { list = it }, { failed++ })
        parser.parseWholeList(cache, "[{\"name\": \"No domain\"}]", { list = it }, { failed++ })
        parser.parseWholeList(cache, null, { list = it }, { failed++ })
        assertEquals(3, failed)
        assertEquals(null, list)
        assertFalse(cache.checkCacheData())

        // The stub catalog is read relative to the working directory; its apps come back in file
        // order and are then cached.
        parser.parseWholeList(cache, File("stubs/catalog/catalog.json").readText(), { list = it }, { failed++ })
        assertEquals(listOf("com.example.compass", "com.example.altimeter", "com.example.area"), list!!.map { it.storeLink })
        assertTrue(cache.checkCacheData())
    }
}
