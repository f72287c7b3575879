/*
 * Imports the given saved-location items through the view model's data manager, then shows one of
 * two messages, chosen by whether any item held a saved location.
 */
package com.quanoria.android.apps.gps.coordinates.ui.saved

import com.quanoria.android.apps.gps.coordinates.R
import location.SavedLocation
import location.SavedLocationItem

class ImportLocationsCoroutine(
    private val viewModel: SavedViewModelImpl,
    private val locations: List<SavedLocationItem>,
) {
    suspend operator fun invoke() {
        // Items whose savedLocation is null are dropped, so three items with one null give two
        // locations to import.
        val savedLocations: List<SavedLocation> = locations.mapNotNull {
            it.savedLocation
        }
        viewModel.dataManager.importLocations(savedLocations)

        // The import call above runs even for an empty list; this check only picks the message.
        if (savedLocations.isNotEmpty()) {
            val message = viewModel.getString(R.string.importedData)
            viewModel.showMessage(viewModel.importedMessage, message)
        } else {
            val message = viewModel.getString(R.string.noLocationsToImport)
            viewModel.showMessage(viewModel.noLocationsMessage, message)
        }

    }
}
