/*
 * Map-screen view model that turns location fixes, saved-location data, status changes and display
 * preferences into state the map observes, and runs user actions against the data and file
 * services. Listener callbacks and action methods write into a few private holders (current and
 * reference location, selection, refresh id), and savedLocations, markers and header are built
 * from those with combineState2 and combineState3. onStart subscribes this object to four sources
 * and onStop unsubscribes it, so callbacks only arrive between those two calls. Actions run
 * through launchTask, and failures go to showError with a string resource.
 */
package com.quanoria.android.apps.gps.coordinates.ui.map

import android.content.SharedPreferences
import android.os.Bundle
import ai.w_2
import com.quanoria.android.apps.gps.coordinates.R
import com.google.android.gms.internal.ads.h7_2
import com.google.android.gms.internal.measurement.u4_2
import data.DataManager
import datautil.saveLocation
import di.n0_2
import exporting.FileImporter
import exporting.IntentGenerator
import flowutil.combineState2
import flowutil.combineState3
import imaging.ImageProcessor
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import location.FormattedLocation
import location.LatLngKey
import location.Location2
import mapmodel.HeaderBuilder
import mapmodel.MapViewModel
import mapmodel.ReloadTask
import mapmodel.SavedLocationsLoader
import model.LocationData
import model.LocationParams
import model.SavedLocation
import photo.ImageSaver
import positioning.LocationReader
import settings.SettingsProvider
import status.StatusMonitor
import storage.FileManager
import storage.LocalStorage
import java.io.File
import java.util.UUID
import kotlin.time.Duration.Companion.seconds

class MapViewModelImpl(
    private val dataManager: DataManager,
    private val intentGenerator: IntentGenerator,
    private val fileImporter: FileImporter,
    private val localStorage: LocalStorage,
    private val fileManager: FileManager,
    private val locationReader: LocationReader,
    private val settingsProvider: SettingsProvider,
    private val imageProcessor: ImageProcessor,
    private val imageSaver: ImageSaver,
    private val statusMonitor: StatusMonitor,
    private val preferences: SharedPreferences,
) : MapViewModel(), LocationReader.LocationListener, DataManager.DataListener, StatusMonitor.StatusListener,
    SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Replaced with a fresh random UUID whenever a display preference changes; header is built
     * from it, so the new value gives header a changed input even when the locations are the same.
     */
    private val refreshId: n0_2<UUID> = a0.a_2.b(UUID.randomUUID())
    private val tutorialShown: n0_2<Boolean> = a0.a_2.b(false)
    override val tutorialEvents = h7_2.f(0, null, 7)
    override val statusSet = a0.a_2.b(statusMonitor.currentStatuses())
    private val currentLocation = a0.a_2.b(locationReader.lastKnownLocation())
    /**
     * Starts out equal to currentLocation, but onLocationChanged moves it only on a large jump.
     * savedLocations depends on this field rather than on currentLocation, so small position
     * jitter leaves that input unchanged.
     */
    private val lastLocation = a0.a_2.b(locationReader.lastKnownLocation())
    internal val selectedLocation = a0.a_2.b<LocationData?>(null)
    override val processedImages = h7_2.f(0, null, 7)
    private val reloadTrigger = a0.a_2.b<Void?>(null)
    /**
     * Built from the reload trigger, the reference location and the status set, with
     * SavedLocationsLoader producing the list.
     */
    override val savedLocations = combineState3(
        a0.a_2.n(this),
        reloadTrigger,
        lastLocation,
        statusSet,
        SavedLocationsLoader(this)
    )

    /**
     * Pairs the saved list with the current selection, so a change to either one produces a new
     * marker pair.
     */
    override val markers = combineState2(
        a0.a_2.n(this),
        savedLocations,
        selectedLocation,
    ) { locations, selection -> locations to selection }

    override val header = combineState3(
        a0.a_2.n(this),
        currentLocation,
        selectedLocation,
        refreshId,
        HeaderBuilder(this)
    )

    override val satelliteMode = a0.a_2.b(localStorage.isSatelliteMode())

    override fun refreshStatus() {
        statusMonitor.refresh()
    }

    /**
     * On success the selection is cleared, because it may be the location that was just deleted.
     */
    override fun deleteSavedLocation(savedLocation: SavedLocation) = launchTask {
        dataManager.deleteLocation(savedLocation)
            .onFailure { showError(getString(R.string.failedToRemoveData), it) }
            .onSuccess { selectedLocation.value = null }
    }

    override fun exportLocationData(locationData: SavedLocation, exportType: Int) = launchTask {
        fileImporter.export(listOf(locationData), exportType)
            .onSuccess {
                openIntent(intentGenerator.createExportIntent(it.second, it.first))
            }.onFailure { showError(getString(R.string.failedToExportFile), it) }
    }

    override fun processImage(file: File, size: Long?, locationData: LocationData) = launchTask {
        imageProcessor.process(file, size, locationData)
            .onSuccess { processedImages.b(it) }
            .onFailure { showError(getString(R.string.unknownError), it) }
    }

    /**
     * The second argument is true only when the input is not already a SavedLocation. On success
     * the new object becomes the selection before the confirmation message is sent.
     */
    override fun saveLocationData(locationData: LocationData, params: LocationParams) = launchTask {
        val savedLocation: SavedLocation = w_2.a(locationData, params)
        dataManager.saveLocation(savedLocation, locationData !is SavedLocation)
            .onSuccess {
                selectedLocation.value = savedLocation
                sendEvent(messages, getString(R.string.locationSaved))
            }.onFailure { showError(getString(R.string.failedToUpdateData), it) }
    }

    override fun selectAddressString(addressString: String) {
        launchTask(SelectAddressStringCoroutine(addressString, this, null))
    }

    override fun selectLatLng(latLngKey: LatLngKey) = launchTask {
        selectedLocation.value = u4_2.v(latLngKey.toLocation())
    }

    override fun selectLatLngString(latLngString: FormattedLocation) {
        launchTask(SelectLatLngStringCoroutine(latLngString, this, null))
    }

    override fun setSelectedLocation(locationData: LocationData) {
        selectedLocation.value = locationData
    }

    /**
     * requireNotNull throws if the lookup succeeds but yields a null file.
     */
    override fun sharePhoto(locationData: SavedLocation) = launchTask {
        fileManager.getImageFile(locationData.imageRef)
            .onSuccess { file -> openIntent(intentGenerator.createShareIntent(locationData, requireNotNull(file))) }
            .onFailure { showError(getString(R.string.failedToLoadDataLong), it) }
    }

    override fun toggleSatelliteMode() {
        // Flip the flag with compare-and-set, retrying if another update got in between.
        var current: Boolean
        var toggled: Boolean
        do {
            current = satelliteMode.value
            toggled = !current
        } while (!satelliteMode.g(current, toggled))
        // toggled holds the value the loop actually wrote, so storage gets the same value the
        // state holds.
        localStorage.setSatelliteMode(toggled)
    }

    /**
     * tutorialShown is set to true before the launch, so later calls from onLocationChanged or
     * onLocationUpdated do not send a second event. Nothing happens until at least one location is
     * known. The event is sent after a 0.1 second delay.
     */
    fun checkTutorial() = currentLocation.value.let { latestLocation ->
        if (latestLocation != null && !tutorialShown.value) {
            tutorialShown.value = true
            a0.a_2.n(this).launch {
                delay(0.1.seconds)
                sendEvent(tutorialEvents, Unit)
            }
        }
    }

    override fun onStatusChanged() {
        statusSet.value = statusMonitor.currentStatuses()
    }

    override fun onLocationChanged(location: Location2) {
        // Keep the previous reference location unless the new one is more than 50 away from it.
        val comparisonLocation = lastLocation.value
        // Example: if the reference location is 30 away from the new fix, it is kept. If the new
        // fix is 80 away, the new fix becomes the reference location.
        if (comparisonLocation == null || (comparisonLocation.position.latLng.distanceTo(location.position.latLng) > 50.0)) {
            lastLocation.value = location
        }
        currentLocation.value = location
        // The first fix becomes the default selection, but a selection made by the user is never
        // overwritten.
        if (selectedLocation.value == null) {
            selectedLocation.value = u4_2.v(location)
        }
        checkTutorial()
    }

    /**
     * A data change and a manual refresh both run the same ReloadTask.
     */
    override fun onDataChanged() {
        launchTask(ReloadTask(this, null))
    }

    override fun onLocationStateChanged(state: LocationReader.LocationState) {
        // Do nothing.
    }

    override fun onLocationUpdated() {
        checkTutorial()
    }

    /**
     * Each registration here is undone in onStop. If one is added without its removal, this view
     * model keeps getting callbacks after it stops.
     */
    override fun onStart() {
        locationReader.addListener(this)
        dataManager.addListener(this)
        statusMonitor.addListener(this)
        preferences.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onRefresh() {
        launchTask(ReloadTask(this, null))
    }

    override fun onStop() {
        locationReader.removeListener(this)
        dataManager.removeListener(this)
        statusMonitor.removeListener(this)
        preferences.unregisterOnSharedPreferenceChangeListener(this)
    }

    /**
     * Order of precedence: an existing selection is kept, then the saved "locationData", then the
     * saved "latLngKey", and last the reader's last known location. If none of these is available,
     * the selection stays null.
     */
    override fun restoreState(bundle: Bundle) {
        if (selectedLocation.value != null) return

        (bundle["locationData"] as? LocationData)?.let { locationData ->
            return setSelectedLocation(locationData)
        }

        (bundle["latLngKey"] as? LatLngKey)?.let { latLngKey ->
            return selectLatLng(latLngKey)
        }

        selectedLocation.value = locationReader.lastKnownLocation()?.let { u4_2.v(it) }
    }

    /**
     * s can be null, and a null key is never in the list, so nothing is refreshed. The key strings
     * are resolved again on every call.
     */
    override fun onSharedPreferenceChanged(preferences: SharedPreferences?, s: String?) {
        // A change to any of these display settings refreshes the header.
        val preferenceKeys = u4_2.u(
            R.string.settingsLocationType,
            R.string.settingsDistanceUnit,
            R.string.settingsAltitudeUnit
        ).map { getString(it) }

        if (s in preferenceKeys) {
            refreshId.value = UUID.randomUUID()
        }
    }
}
