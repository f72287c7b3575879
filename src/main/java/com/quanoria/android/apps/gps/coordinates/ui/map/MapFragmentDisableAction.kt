/*
 * Wraps a MapFragment as a no-argument callback that calls updateMapState(false) each time it is
 * invoked.
 */
package com.quanoria.android.apps.gps.coordinates.ui.map

class MapFragmentDisableAction(private val fragment: MapFragment) : () -> Unit {
    override fun invoke() {
        fragment.updateMapState(false)
    }
}
