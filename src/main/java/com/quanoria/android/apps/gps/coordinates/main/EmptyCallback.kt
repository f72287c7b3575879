/*
 * Passed where a () -> Unit is required and nothing should run afterwards.
 */
package com.quanoria.android.apps.gps.coordinates.main

// No-op callback
internal object EmptyCallback : () -> Unit {
    override fun invoke() {
    }
}
