package com.quanoria.android.apps.gps.coordinates.ui.map

import com.quanoria.android.apps.gps.coordinates.R
import com.google.android.gms.internal.measurement.u4_2
import geo.AddressLookup

suspend fun MapViewModelImpl.selectAddressString(address: String) {
    // The lookup reports its own failure through the returned Result.
    AddressLookup(address).lookup()
        .onSuccess {
            selectedLocation.value = u4_2.v(it)
        }.onFailure {
            // On failure selectedLocation keeps its previous value; the error's cause goes to
            // showError.
            showError(getString(R.string.notFoundLocation), it)
        }
}
