/*
 * Builds request URLs from an address plus query parts, and image URIs from paths given without a
 * scheme.
 */
package com.free.android.app.coolappslibrary.online

import android.net.Uri

object CoolAppsPathFactory {
    /**
     * Element 0 is added bare, element 1 after "?", and later ones after "&". Empty elements are
     * skipped but keep their index. For example, ["x/apps", "domain=a", "language=en"] gives
     * "x/apps?domain=a&language=en". Only spaces are encoded, as %20.
     */
    fun create(params: Array<out String>): String {
        StringBuilder().run {
            params.forEachIndexed { index, s ->
                if (!s.isNullOrEmpty()) {
                    when (index) {
                        0 -> append("")
                        1 -> append("?")
                        else -> append("&")
                    }
                    append(params[index])
                }
            }
            return toString().replace(" ", "%20")
        }
    }

    fun getImagePath(imagePath: String?): Uri {
        // A null imagePath becomes the text "null".
        return Uri.parse("https://${imagePath.toString().trim()}")
    }
}
