/*
 * Listener for LocationCoordinator; onAddressChange arrives on a background thread.
 */
package com.quanoria.android.apps.gps.coordinates.helpers

import android.location.Address
import android.location.Location

interface LocationCallbacks {
    fun onLocationChanged(location: Location)
    fun onAddressChange(address: Address)
}
