package com.quanoria.android.apps.gps.coordinates.main

// No-op callback
internal object MainActivityHandleClickClosure12 : () -> Unit {
    override fun invoke() {
    }
}
