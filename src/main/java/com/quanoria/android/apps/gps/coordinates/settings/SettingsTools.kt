/*
 * Turns settings kept in the shared preferences into tracking intervals, a drawing position and
 * coordinate text. Each setting is a numeric code stored as a string, and it is decoded with a
 * when expression that has a default branch. convertLatLng reads the coordinate format code and
 * sends each value either to parseDegreesLatitude/parseDegreesLongitude or to parseUtmLatLng. The
 * degree path adds a hemisphere letter, and getDegreeSuffix picks the seconds, minutes or decimal
 * style. When the preferences are null, or a code is missing or not a number, the default branch
 * is used.
 */
package com.quanoria.android.apps.gps.coordinates.settings

import android.location.Location
import com.quanoria.android.apps.gps.coordinates.application.ApplicationContext
import com.quanoria.android.apps.gps.coordinates.drawing.DrawingPosition
import kotlin.math.abs
import kotlin.math.roundToInt

object SettingsTools {

    //region KEYS
    const val KEY_CONTACT_US = "contactUs"
    /**
     * Most preference entries below hold number codes as strings, not the values themselves.
     */
    const val KEY_LANGUAGE = "language4"
    const val KEY_IS_FIRST_TIME = "first4"

    const val KEY_RESCUE_MESSAGE = "rescueMessage"
    const val KEY_RESCUE_NUMBER = "rescueNumber"

    const val KEY_PHOTO_ITEMS = "photoData2"
    const val KEY_VERSION = "version"

    private const val KEY_DRAWING_POSITION = "position2"
    const val KEY_DRAWING_TEXT_COLOR = "color2"

    const val KEY_TIME_INTERVAL = "timeInterval"
    const val KEY_DISTANCE_INTERVAL = "distanceInterval"

    private const val KEY_LOCATION_TYPE = "locationType"
    private const val KEY_FINISH_TIME = "gpsAlive2"
    //endregion

    fun shortenCoordinate(coordinate: Double?): String {
        if (coordinate == null) {
            return "---"
        }

        // Uses six decimals with grouping and a trailing space, in the default locale, so 1234.5
        // gives "1,234.500000 ".
        return String.format("%1\$,.6f ", coordinate)
    }

    fun shortenAccuracy(accuracy: Double?): String {
        accuracy ?: return "---"
        // Rounds to whole units, so 12.6 gives "13 m".
        return String.format("%1\$,.0f m", accuracy)
    }

    fun getTimeInterval(): Long {
        // The plain let (not ?.let) passes null into the when, so null preferences, the default
        // "1" and any unknown code all give 5000.
        return ApplicationContext.sharedPreferences?.getString(KEY_TIME_INTERVAL, "1")?.toIntOrNull().let {
            when (it) {
                0 -> {
                    0
                }
                2 -> {
                    10000
                }
                3 -> {
                    30000
                }
                4 -> {
                    60000
                }
                else -> {
                    5000
                }
            }
        }.toLong()
    }
    
    fun getCloseTime(): Int {
        // Code 0 gives 30000 and 2 gives 300000; anything else, including the default "1", gives
        // 60000.
        return ApplicationContext.sharedPreferences?.getString(KEY_FINISH_TIME, "1")?.toIntOrNull().let {
            when (it) {
                0 -> {
                    30000
                }
                2 -> {
                    300000
                }
                else -> {
                    60000
                }
            }
        }
    }

    fun getMoveInterval(): Float {
        // Code 0 gives 0, 2 gives 50, 3 gives 500 and 4 gives 1000; any other code or null gives
        // 5.
        return ApplicationContext.sharedPreferences?.getString(KEY_DISTANCE_INTERVAL, "1")?.toIntOrNull().let {
            when (it) {
                0 -> {
                    0.0f
                }
                2 -> {
                    50.0f
                }
                3 -> {
                    500.0f
                }
                4 -> {
                    1000.0f
                }
                else -> {
                    5.0f
                }
            }
        }
    }

    fun convertLatLng(latitude: Double?, longitude: Double?): Pair<String, String> {
        latitude ?: return Pair("---", "---")
        longitude ?: return Pair("---", "---")
        // Code 1 shows degrees and minutes, 2 decimal degrees and 3 UTM; 0, null or an unknown
        // code shows degrees, minutes and seconds. The code goes on as a string that
        // getDegreeSuffix parses again.
        val type = ApplicationContext.sharedPreferences?.getString(KEY_LOCATION_TYPE, "0")
        return when (type?.toIntOrNull()) {
            1 -> Pair(
                parseDegreesLatitude("1", latitude),
                parseDegreesLongitude("1", longitude)
            )
            2 -> Pair(
                parseDegreesLatitude("2", latitude),
                parseDegreesLongitude("2", longitude)
            )
            3 -> parseUtmLatLng(latitude, longitude)
            else -> Pair(parseDegreesLatitude("0", latitude), parseDegreesLongitude("0", longitude))
        }
    }

    /**
     * Converts latitude/longitude to UTM, returning "zone+band easting" and "zone+band northing".
     */
    private fun parseUtmLatLng(latitude: Double, longitude: Double): Pair<String, String> {
        // The zone comes from 6-degree strips counted from -180, so longitude 13.4 gives
        // floor(2.23 + 31) = 33, whose central meridian is 33*6-183 = 15.
        val utmZone = Math.floor(longitude / 6 + 31).toInt()
        // latitude band letter as char code
        val latitudeZone = when {
            // Bands are 8 degrees wide and skip codes 73 and 79 (I, O); any latitude of 72 or
            // above falls through to X.
            latitude < -72 -> 67 // C
            latitude < -64 -> 68 // D
            latitude < -56 -> 69 // E
            latitude < -48 -> 70 // F
            latitude < -40 -> 71 // G
            latitude < -32 -> 72 // H
            latitude < -24 -> 74 // J
            latitude < -16 -> 75 // K
            latitude < -8 -> 76 // L
            latitude < 0 -> 77 // M
            latitude < 8 -> 78 // N
            latitude < 16 -> 80 // P
            latitude < 24 -> 81 // Q
            latitude < 32 -> 82 // R
            latitude < 40 -> 83 // S
            latitude < 48 -> 84 // T
            latitude < 56 -> 85 // U
            latitude < 64 -> 86 // V
            latitude < 72 -> 87 // W
            else -> 88 // X
        }

        val latRad = latitude * Math.PI / 180
        // longitude relative to the central meridian of the zone, in radians
        val lonRad = longitude * Math.PI / 180 - (utmZone * 6 - 183) * Math.PI / 180
        val cosLat = Math.cos(latRad)
        // This is atanh(cosLat*sin(lonRad)), written as half the log of (1+x)/(1-x).
        val halfLog = Math.log((cosLat * Math.sin(lonRad) + 1) / (1 - cosLat * Math.sin(lonRad))) * 0.5

        // easting
        val eastingBase = halfLog * 0.9996 * 6399593.62 /
                Math.pow(1 + Math.pow(0.0820944379, 2.0) * Math.pow(cosLat, 2.0), 0.5)
        val eastingCorrection = Math.pow(0.0820944379, 2.0) / 2 * Math.pow(halfLog, 2.0) * Math.pow(cosLat, 2.0)
        // Adds the 500000 false easting so the central meridian maps to 500000. Scaling by 100
        // before roundToInt and back keeps two decimals, and the scaled value stays inside Int
        // range.
        val easting = ((eastingBase * (eastingCorrection / 3 + 1) + 500000) * 100).roundToInt() * 0.01

        // northing
        val northingBase = (Math.atan(Math.tan(latRad) / Math.cos(lonRad)) - latRad) * 0.9996 * 6399593.625 /
                Math.sqrt(Math.pow(cosLat, 2.0) * 0.006739496742 + 1)
        val northingCorrection = Math.pow(halfLog, 2.0) * 0.003369748371 * Math.pow(cosLat, 2.0)
        val sin2Lat = Math.sin(latitude * 2.0 * Math.PI / 180)
        val alpha = (latRad + sin2Lat / 2) * 3 + sin2Lat * Math.pow(cosLat, 2.0)
        val beta = alpha * 4.258201531e-05
        val gamma = (5 * alpha / 4 + sin2Lat * Math.pow(cosLat, 2.0) * Math.pow(cosLat, 2.0)) * 1.674057895e-07
        var northing = northingBase * (1 + northingCorrection) +
                (latRad - (sin2Lat / 2 + latRad) * 0.005054622556 + beta / 4 - gamma / 3) * 6397033.7875500005
        // southern hemisphere bands (C..M) get the false northing
        if (latitudeZone < 78) {
            northing += 10000000
        }
        val roundedNorthing = (northing * 100).roundToInt() * 0.01

        // Both strings begin with the same zone and band, such as "33U", followed by the easting
        // or the northing.
        return Pair(
            "$utmZone${latitudeZone.toChar()} $easting",
            "$utmZone${latitudeZone.toChar()} $roundedNorthing"
        )
    }

    private fun parseDegreesLongitude(type: String, degrees: Double): String {
        val sb = StringBuilder()
        // Zero counts as east, and getDegreeSuffix drops the sign through abs.
        if (degrees < 0) {
            sb.append("W ")
        } else {
            sb.append("E ")
        }
        sb.append(getDegreeSuffix(type, degrees))
        return sb.toString()
    }

    private fun parseDegreesLatitude(type: String, degrees: Double): String {
        val sb = StringBuilder()
        if (degrees < 0) {
            sb.append("S ")
        } else {
            sb.append("N ")
        }
        sb.append(getDegreeSuffix(type, degrees))
        return sb.toString()
    }

    /**
     * Any code other than 1 or 2, including one that does not parse, falls back to seconds.
     */
    private fun getDegreeSuffix(type: String, latLng: Double): String {
        return when (type.toIntOrNull()) {
            0 -> {
                getSeconds(latLng)
            }
            1 -> {
                getMinutes(latLng)
            }
            2 -> {
                getDegrees(latLng)
            }
            else -> {
                getSeconds(latLng)
            }
        }
    }

    private fun getDegrees(latLng: Double): String {
        // shortenCoordinate adds a trailing space, so 13.4 gives "13.400000 °".
        return "${shortenCoordinate(abs(latLng))}\u00b0"
    }

    private fun getMinutes(latLng: Double): String {
        try {
            // FORMAT_MINUTES returns "degrees:minutes", so 13.5 returns "13:30" and the result is
            // "13°30'". Values outside -180..180 throw and give "00".
            val latText = Location.convert(abs(latLng), Location.FORMAT_MINUTES)
            return  "${latText.replace(":", "\u00b0", ignoreCase = false)}'"
        } catch (exc: Throwable) {
            exc.printStackTrace()
            return "00"
        }
    }

    private fun getSeconds(latLng: Double): String {
        try {
            val latText = Location.convert(abs(latLng), Location.FORMAT_SECONDS)
            // FORMAT_SECONDS returns "degrees:minutes:seconds", so 13.5 splits into 13, 30, 0 and
            // gives 13°30'0".
            val temp = latText.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            //degree
            val degree = temp[0]
            //minute
            val minute = temp[1]
            //second
            val second = temp[2]
            return "$degree\u00b0$minute'$second\""
        } catch (exc: Throwable) {
            exc.printStackTrace()
            // An out-of-range coordinate, or a result with fewer than three parts, ends up here
            // and shows "00" instead of failing the caller.
            return "00"
        }
    }

    fun getPosition(): DrawingPosition {

        // Code 0 places the text at the top and 2 at the bottom; 1, the default, and any unknown
        // code place it in the center.
        return when (ApplicationContext.sharedPreferences?.getString(KEY_DRAWING_POSITION, "1")?.toIntOrNull()) {
           0-> {
               DrawingPosition.TOP
           }

           1->{
               DrawingPosition.CENTER
           }
           2->{
               DrawingPosition.BOTTOM
           }
            else ->{
                DrawingPosition.CENTER
            }
        }

    }
}
