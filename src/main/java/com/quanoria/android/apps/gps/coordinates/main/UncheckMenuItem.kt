package com.quanoria.android.apps.gps.coordinates.main

import android.view.MenuItem

// Unchecks the selected navigation item
internal class UncheckMenuItem(private val menuItem: MenuItem) : Runnable {
    override fun run() {
        menuItem.setChecked(false)
    }
}
