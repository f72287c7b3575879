package com.quanoria.android.apps.gps.coordinates.activities

internal object MainActivityOnOptionsItemSelectedClosure3 : () -> Unit {

    override fun invoke() {
    }
}
