/*
 * Reads user choices from shared preferences and turns them into tracking intervals, a keep-alive
 * time, a drawing position and formatted coordinate text. Each property getter reads its key on
 * every access, so a changed setting takes effect on the next read without any caching. Coordinate
 * formatting starts at convertLatLng, which picks by the stored "locationType" either the
 * hemisphere-prefixed degree formatters or the UTM calculation. The degree formatters share
 * getDegreeSuffix, which hands the absolute value to the platform Location.convert. When
 * preferences are unavailable, every getter and converter falls back to the same choice as the
 * stored default.
 */
package com.quanoria.android.apps.gps.coordinates.objects

import android.content.SharedPreferences
import android.location.Location
import com.quanoria.android.apps.gps.coordinates.application.ApplicationContext
import com.quanoria.android.apps.gps.coordinates.drawing.DrawingPosition
import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

object SettingsTools {

    /**
     * Maps the stored option index to an interval, so "0" gives 0 and "3" gives 30; a missing
     * preferences object or an unknown string both resolve to 5.
     */
    val timeInterval: Long
        get() {
            val value = ApplicationContext.sharedPreferences?.getString("time_interval", "1") ?: "1"
            return when (value) {
                "0" -> 0
                "1" -> 5
                "2" -> 10
                "3" -> 30
                "4" -> 60
                else -> 5
            }
        }

    /**
     * Same index scheme as timeInterval but with its own value table, so "2" gives 50f and any
     * unrecognised value gives 5f.
     */
    val moveInterval: Float
        get() {
            val value = ApplicationContext.sharedPreferences?.getString("distance_interval", "1") ?: "1"
            return when (value) {
                "0" -> 0f
                "1" -> 5f
                "2" -> 50f
                "3" -> 500f
                "4" -> 1000f
                else -> 5f
            }
        }

    /**
     * The fallback branch returns the same literal as option "1", so the default and an unknown
     * value behave alike.
     */
    val closeTime: Int
        get() {
            val value = ApplicationContext.sharedPreferences?.getString("gpsAlive2", "1") ?: "1"
            return when (value) {
                "0" -> 0b111010100110000
                "1" -> 0b1110101001100000
                "2" -> 300000
                else -> 0b1110101001100000
            }
        }

    /**
     * A null string is replaced by "1" before matching, which makes CENTER the result both for a
     * missing preference and for an unknown value.
     */
    val position: DrawingPosition
        get() {
            val value = ApplicationContext.sharedPreferences?.getString("position2", "1")
            return when (value ?: "1") {
                "0" -> DrawingPosition.TOP
                "1" -> DrawingPosition.CENTER
                "2" -> DrawingPosition.BOTTOM
                else -> DrawingPosition.CENTER
            }
        }

    /**
     * Returns the latitude text first and the longitude text second. Options "0" to "2" pass the
     * option through to select seconds, minutes or degrees; "3" switches to UTM; anything else is
     * formatted as option "0".
     */
    fun convertLatLng(latitude: Double, longitude: Double): Pair<String, String> {
        val char = ApplicationContext.sharedPreferences?.getString("locationType", "0") ?: "0"

        when (char) {
            "0", "1", "2" -> {
                return Pair(parseDegreesLatitude(char, latitude), parseDegreesLongitude(char, longitude))
            }
            "3" -> {
                return parseUtmLatLng(latitude, longitude)
            }
            else -> return Pair(parseDegreesLatitude("0", latitude), parseDegreesLongitude("0", longitude))
        }
    }

    private fun parseUtmLatLng(latitude: Double, longitude: Double): Pair<String, String> {

        // Zone number from longitude, e.g. 13.4 gives 13.4 / 6 + 31 = 33.23, floored to 33.
        val tmpZone = floor(longitude / 6 + 31).toInt()
        // 'X' is kept for latitudes of 72 and above, since no branch below matches them.
        var letter = 'X'
        if (latitude < -72) {
            letter = 'C'
        } else if (latitude < -64) {
            letter = 'D'
        } else if (latitude < -56) {
            letter = 'E'
        } else if (latitude < -48) {
            letter = 'F'
        } else if (latitude < -40) {
            letter = 'G'
        } else if (latitude < -32) {
            letter = 'H'
        } else if (latitude < -24) {
            letter = 'J'
        } else if (latitude < -16) {
            letter = 'K'
        } else if (latitude < -8) {
            letter = 'L'
        } else if (latitude < 0) {
            letter = 'M'
        } else if (latitude < 8) {
            letter = 'N'
        } else if (latitude < 16) {
            letter = 'P'
        } else if (latitude < 24) {
            letter = 'Q'
        } else if (latitude < 32) {
            letter = 'R'
        } else if (latitude < 40) {
            letter = 'S'
        } else if (latitude < 48) {
            letter = 'T'
        } else if (latitude < 56) {
            letter = 'U'
        } else if (latitude < 64) {
            letter = 'V'
        } else if (latitude < 72) {
            letter = 'W'
        }

        // Latitude in radians and longitude offset from the zone's central meridian in radians
        val latRad = latitude * Math.PI / 180
        // The zone's central meridian is zone * 6 - 183 degrees, so zone 33 is centred on 15
        // degrees and longitude 13.4 becomes an offset of -1.6 degrees in radians.
        val lngDiff = longitude * Math.PI / 180 - ((tmpZone * 6) - 183) * Math.PI / 180
        // Twice the latitude in radians, used by the sin(2φ) terms of the northing series.
        val latRad2 = latitude * 2.0 * Math.PI / 180

        var easting = ln((cos(latRad) * sin(lngDiff) + 1) / (1 - cos(latRad) * sin(lngDiff))) * 0.5 * 0.9996 * 6399593.62 /
                (1 + 0.0820944379.pow(2) * cos(latRad).pow(2)).pow(0.5) *
                (0.0820944379.pow(2) / 2 * (ln((1 + cos(latRad) * sin(lngDiff)) / (1 - cos(latRad) * sin(lngDiff))) * 0.5).pow(2) * cos(latRad).pow(2) / 3 + 1) +
                500000

        var northing = (atan(tan(latRad) / cos(lngDiff)) - latRad) * 0.9996 * 6399593.625 /
                sqrt(cos(latRad).pow(2) * 0.006739496742 + 1) *
                (1 + (ln((cos(latRad) * sin(lngDiff) + 1) / (1 - cos(latRad) * sin(lngDiff))) * 0.5).pow(2) * 0.003369748371 * cos(latRad).pow(2)) +
                (latRad - (sin(latRad2) / 2 + latRad) * 0.005054622556 +
                        ((latRad + sin(latRad2) / 2) * 3 + sin(latRad2) * cos(latRad).pow(2)) * 4.258201531e-05 / 4 -
                        (5 * ((latRad + sin(latRad2) / 2) * 3 + sin(latRad2) * cos(latRad).pow(2)) / 4 +
                                sin(latRad2) * cos(latRad).pow(2) * cos(latRad).pow(2)) * 1.674057895e-07 / 3) * 6397033.7875500005
        // Southern hemisphere bands get the false northing
        if (letter < 'N') {
            // Letters C to M all compare below 'N', so exactly the bands with negative latitude
            // get the offset.
            northing += 10000000
        }

        // Rounding to hundredths before scaling back by 0.01 keeps about two decimals, e.g.
        // 500123.456 becomes 50012346 and then 500123.46.
        easting = Math.round(easting * 100).toDouble()
        northing = Math.round(northing * 100).toDouble()

        // Both strings carry the zone and band prefix, such as "33U 500123.46", so each half can
        // be shown alone.
        return Pair(
                "$tmpZone" + letter + " " + (easting * 0.01),
                "$tmpZone" + letter + " " + (northing * 0.01)
        )

    }

    @Suppress("JoinDeclarationAndAssignment")
    private fun parseDegreesLongitude(char: String, longitude: Double): String {
        val builder = StringBuilder()
        // The hemisphere letter carries the sign, which is why getDegreeSuffix receives a value it
        // will make absolute.
        if (longitude < 0) {
            builder.append("W ")
        } else {
            builder.append("E ")
        }
        builder.append(getDegreeSuffix(char, longitude))
        return builder.toString()
    }

    @Suppress("JoinDeclarationAndAssignment")
    private fun parseDegreesLatitude(char: String, latitude: Double): String {
        val builder = StringBuilder()
        if (latitude < 0) {
            builder.append("S ")
        } else {
            builder.append("N ")
        }
        builder.append(getDegreeSuffix(char, latitude))
        return builder.toString()
    }

    /**
     * "2" selects plain degrees and "1" minutes; "0" and any other value fall through to degrees,
     * minutes and seconds.
     */
    private fun getDegreeSuffix(char: String, latLng: Double): String {
        return when (char) {
            "2" -> getDegrees(latLng)
            "1" -> getMinutes(latLng)
            "0" -> getSeconds(latLng)
            else -> getSeconds(latLng)
        }
    }

    fun shortenAccuracy(accuracy: Double): String {
        // Uses the default locale with grouping and no decimals, so 1234.6 becomes "1,235 m" in an
        // English locale.
        return String.format("%1$,.0f m", accuracy)
    }

    fun shortenCoordinate(coordinate: Double): String {
        // Six decimals plus a trailing space, e.g. 48.1234567 becomes "48.123457 ".
        return String.format("%1$,.6f ", coordinate)
    }

    private fun getDegrees(latLng: Double): String {
        var text: String
        try {
            // abs drops the sign because the caller already wrote N/S or E/W; if conversion
            // throws, the text becomes "00" with no degree sign.
            text = Location.convert(abs(latLng), Location.FORMAT_DEGREES) + "°"
        } catch (ex: Throwable) {
            ex.printStackTrace()
            text = "00"
        }
        return text
    }

    private fun getMinutes(latLng: Double): String {
        var text: String
        try {
            // The colon that Location.convert puts between degrees and minutes becomes the degree
            // sign, giving a form such as 13°24.5'.
            text = Location.convert(abs(latLng), Location.FORMAT_MINUTES).replace(":", "°") + "'"
        } catch (ex: Throwable) {
            ex.printStackTrace()
            text = "00"
        }
        return text
    }

    private fun getSeconds(latLng: Double): String {
        var text: String
        try {
            val coordinate = Location.convert(abs(latLng), Location.FORMAT_SECONDS)
            // FORMAT_SECONDS yields degrees, minutes and seconds separated by colons, so the three
            // parts are indexed directly; fewer than three parts throws and ends in the "00"
            // fallback.
            val split = coordinate.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            text = split[0] + "°" + split[1] + "'" + split[2] + "\""
        } catch (ex: Throwable) {
            ex.printStackTrace()
            text = "00"
        }
        return text
    }
}
