/*
 * A no-argument callback whose call does nothing, for callers that require one.
 */
package com.quanoria.android.apps.gps.coordinates.activities

internal object EmptyCallback : () -> Unit {

    override fun invoke() {
    }
}
