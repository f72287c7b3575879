/*
 * Saves one location through the view model's data manager and reports the returned Result to the
 * user, as an error message on failure or an info message on success.
 */
package com.quanoria.android.apps.gps.coordinates.ui.saved

import ai.w_2
import com.quanoria.android.apps.gps.coordinates.R
import location.LocationData
import location.LocationParams
import location.SavedLocation
import storage.save

class SaveLocationCoroutine(
    private val viewModel: SavedViewModelImpl,
    private val locationData: LocationData,
    private val locationParams: LocationParams,
) {

    suspend operator fun invoke() {
        // The second argument is true only when the data is not already a SavedLocation.
        val result = viewModel.dataManager.save(w_2.a(locationData, locationParams), locationData !is SavedLocation)

        // A Result is either a failure or a success, so exactly one of these two messages is
        // shown.
        result.exceptionOrNull()?.let {
            viewModel.showError(viewModel.getString(R.string.failedToUpdateData), it)
        }
        if (result.isSuccess) {
            viewModel.showInfo(viewModel.getString(R.string.locationSaved))
        }
    }

}
