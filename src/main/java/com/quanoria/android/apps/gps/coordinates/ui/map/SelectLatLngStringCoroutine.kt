/*
 * Resolves a formatted location and stores the result as the selected location, or shows a
 * wrong-format message if resolving fails.
 */
package com.quanoria.android.apps.gps.coordinates.ui.map

import com.quanoria.android.apps.gps.coordinates.R
import com.google.android.gms.internal.measurement.u4_2
import geo.FormattedLocation

suspend fun MapViewModelImpl.selectLatLngString(formatted: FormattedLocation) {
    runCatching {
        // A missing resolver or a null result throws here, so both cases reach onFailure.
        requireNotNull(formatted.resolver()?.resolve())
    }.onSuccess {
        selectedLocation.value = u4_2.v(it)
    }.onFailure {
        showMessage(
            messages,
            getString(R.string.wrongFormat)
        )
    }
}
