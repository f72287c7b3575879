/*
 * Builds the saved-locations list and runs the actions on it. Five state flows feed `result`: the
 * current fix, the selected location, the sort type, the statuses and a refresh token. Any change
 * to one of them rebuilds the item list. Listeners are registered in onStart and removed in
 * onStop, and while registered they push location, data, status and preference changes into those
 * flows. User actions launch coroutines against the data manager, file manager, importer and image
 * processor. Their results go out through `effects` or `importedLocations`, and failures go to
 * showError.
 */
package com.quanoria.android.apps.gps.coordinates.ui.saved

import ads.AdvertViewer

import android.content.SharedPreferences
import android.location.Location
import android.net.Uri

import androidx.lifecycle.viewModelScope

import com.quanoria.android.apps.gps.coordinates.R

import convert.toLocation2

import data.DataManager

import export.LocationExporter

import geo.Location2
import geo.LocationProvider
import geo.Measurement

import image.ImageProcessor
import image.ImageProcessorImpl

import importer.ImportedData

import java.io.File
import java.util.UUID

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock

import location.LocationReader

import mapper.toSavedLocation

import model.LocationData
import model.LocationParams
import model.ProcessedImage
import model.SavedLocation
import model.SavedLocationHolder
import model.SortType
import model.createSavedLocation
import model.toLocationInfo

import photo.PhotoRepository

import settings.SettingsProvider

import status.StatusMonitor

import storage.FileManager
import storage.LocalStorage

import transfer.IntentGenerator
import transfer.LocationImporter
import transfer.LocationImporterImpl

import utils.combineState
import utils.mapState

internal class SavedViewModelImpl(
    private val dataManager: DataManager,
    private val localStorage: LocalStorage,
    private val fileManager: FileManager,
    private val intentGenerator: IntentGenerator,
    private val fileImporter: LocationImporter,
    private val locationReader: LocationReader,
    private val locationProvider: SettingsProvider,
    private val photoRepository: PhotoRepository,
    private val imageProcessor: ImageProcessor,
    private val locationExporter: LocationExporter,
    private val statusMonitor: StatusMonitor,
    private val advertViewer: AdvertViewer,
    private val sharedPreferences: SharedPreferences
) : SavedViewModel(),
    LocationReader.LocationListener,
    DataManager.DataListener,
    StatusMonitor.StatusListener,
    SharedPreferences.OnSharedPreferenceChangeListener {

    // A new value forces the saved list to be rebuilt.
    private val selectedId = MutableStateFlow(UUID.randomUUID())
    /**
     * Starts with the monitor's current statuses and is replaced whole by onStatusChanged.
     */
    private val statusFlow = MutableStateFlow(statusMonitor.getStatuses())

    /**
     * Passed into SavedListState as the selected location and exposed by getSelectedLocation.
     */
    private val loc = MutableStateFlow<Location2?>(null)
    /**
     * Starts from the reader's last known location, which may be null, and is then replaced only
     * by onLocationChanged.
     */
    private val mutableCurrent = MutableStateFlow(locationReader.getLastLocation())

    /**
     * Has no replay or buffer, so emit waits for the current collectors, and a processed image
     * sent while nobody collects is dropped.
     */
    private val effects = MutableSharedFlow<ProcessedImage>()
    /**
     * Starts from the persisted sort type; setSortType keeps the flow and storage in step.
     */
    private val sortFlow = MutableStateFlow(localStorage.getSortType())

    /**
     * The value of selectedId is ignored here; only a new value matters, because it makes the list
     * be rebuilt from unchanged inputs.
     */
    private val result: StateFlow<List<SavedItem>> = mapState(
        viewModelScope,
        combineState(
            viewModelScope,
            mutableCurrent,
            loc,
            sortFlow,
            statusFlow,
            selectedId
        ) { current, selected, sortType, statuses, _ ->
            SavedListState(current, selected, sortType, statuses)
        }
    ) { state -> state.toItems() }

    /**
     * Has no replay, so only collectors active at the time of sending receive an import batch.
     */
    private val importedLocations = MutableSharedFlow<List<SavedLocationHolder>>()

    /**
     * Only syncData switches this.
     */
    private val loading = MutableStateFlow(false)

    /**
     * Maps each entry to exactly one holder, so a file of 5 entries always yields 5 holders,
     * including placeholders for unsupported ones.
     */
    private suspend fun emitImportedLocations(entries: List<ImportedData.Entry>) {
        // Saved records get a fresh random UUID string as their id, and Unsupported entries become
        // a holder with a null location.
        val locations = entries.map { entry ->
            when (entry) {
                is ImportedData.Entry.Point -> {
                    val data = entry.data
                    val latitude = data.latitude
                    // The bounds are inclusive: 90.0 passes, while 90.5 throws
                    // IllegalArgumentException and stops the whole batch.
                    require(latitude in -90.0..90.0) {
                        "Latitude ($latitude) has to be between -90.0 and 90.0"
                    }
                    val longitude = data.longitude
                    require(longitude in -180.0..180.0) {
                        "Longitude ($longitude) has to be between -180.0 and 180.0"
                    }
                    val provider = LocationProvider.Imported
                    // An entry without a time is stamped with the moment of import.
                    val timestamp = entry.data.time ?: Clock.System.now()
                    // A platform Location is built only so that toLocation2 can convert it and tag
                    // it with the Imported provider.
                    val location = Location("").apply {
                        this.latitude = latitude
                        this.longitude = longitude
                        this.time = timestamp.toEpochMilliseconds()
                    }
                    val converted = location.toLocation2(provider)
                    // Altitude is optional; when present it is converted to Double and wrapped,
                    // otherwise the converted location gets a null altitude.
                    val altitude = entry.data.altitude?.let { Measurement(it.toDouble()) }
                    SavedLocationHolder(
                        createSavedLocation(
                            converted.copy(altitude = altitude).toLocationInfo(),
                            LocationParams(entry.data.name)
                        )
                    )
                }
                is ImportedData.Entry.Saved -> SavedLocationHolder(
                    entry.record.toSavedLocation(UUID.randomUUID().toString())
                )
                is ImportedData.Entry.Unsupported -> SavedLocationHolder(null)
            }
        }
        sendEvent(importedLocations, locations)
    }

    override fun refreshStatuses() {
        // New statuses arrive later through onStatusChanged, and only while this object is
        // registered as a listener.
        statusMonitor.refresh()
    }

    override fun deleteAllSavedLocations() {
        launchCoroutine {
            dataManager.deleteAll()
        }
    }

    override fun deleteSavedLocation(savedLocation: SavedLocation) {
        launchCoroutine {
            // A failed delete is reported to the user; a successful one shows up through
            // onDataChanged.
            dataManager.delete(savedLocation).onFailure {
                showError(getString(R.string.failedToRemoveData), it)
            }
        }
    }

    override fun selectLocation(index: Int, locationDataList: List<LocationData>) {
        launchCoroutine {
            dataManager.select(index, locationDataList)
        }
    }

    override fun getEffects(): SharedFlow<ProcessedImage> = effects

    override fun getStatus(): StateFlow<Set<StatusMonitor.Status>> = statusFlow

    override fun getImportedLocations(): SharedFlow<List<SavedLocationHolder>> = importedLocations

    override fun getSelectedLocation(): StateFlow<Location2?> = loc

    override fun getItems(): StateFlow<List<SavedItem>> = result

    /**
     * Reading the file and parsing it both sit inside runCatching, so a failure in either step
     * shows the import error.
     */
    override fun importLocations(outUri: Uri) {
        launchCoroutine {
            runCatching {
                // getOrThrow turns a failed Result into an exception that the surrounding
                // runCatching catches.
                val file = fileManager.getFile(outUri).getOrThrow()
                (fileImporter as LocationImporterImpl).readFile(file).getOrThrow()
            }.onSuccess { entries ->
                emitImportedLocations(entries)
            }.onFailure {
                showError(getString(R.string.failedToImportFile), it)
            }
        }
    }

    override fun saveLocations(savedLocations: List<SavedLocationHolder>) {
        launchCoroutine {
            dataManager.addAll(savedLocations)
        }
    }

    override fun getLoading(): StateFlow<Boolean> = loading

    /**
     * Each successful result is emitted to `effects`; any failure is shown as an unknown error.
     */
    override fun processImage(file: File, timestamp: Long?, locationData: LocationData) {
        launchCoroutine {
            (imageProcessor as ImageProcessorImpl).process(file, timestamp, locationData)
                .onSuccess { effects.emit(it) }
                .onFailure {
                    showError(getString(R.string.unknownError), it)
                }
        }
    }

    override fun saveLocation(locationData: LocationData, params: LocationParams) {
        launchCoroutine {
            dataManager.add(locationData, params)
        }
    }

    override fun sharePhoto(locationData: SavedLocation) {
        launchCoroutine {
            // A successful lookup that yields no file makes requireNotNull throw.
            fileManager.getPhotoFile(locationData.photo)
                .onSuccess { file ->
                    sendIntent(intentGenerator.createShareIntent(locationData, requireNotNull(file)))
                }
                .onFailure {
                    showError(getString(R.string.failedToLoadDataLong), it)
                }
        }
    }

    /**
     * Sets loading to true, waits DELAY_DURATION milliseconds, then sets it back to false.
     */
    override fun syncData() {
        viewModelScope.launch {
            loading.emit(true)
            delay(DELAY_DURATION)
            loading.emit(false)
        }
    }

    override fun setSortType(sortType: SortType) {
        // The flow is updated first so the list re-sorts at once; the choice is then persisted for
        // the next start.
        sortFlow.update { sortType }
        localStorage.setSortType(sortType)
    }

    override fun onStatusChanged() {
        statusFlow.value = statusMonitor.getStatuses()
    }

    /**
     * With no previous fix the distance is Double.MAX_VALUE, so the first fix is always taken.
     * After that a move of 15 is ignored and a move of 25 is taken, in the units of distanceTo.
     */
    override fun onLocationChanged(location: Location2) {
        val distance: Double = mutableCurrent.value?.coordinate?.position
            ?.distanceTo(location.coordinate.position)
            ?: Double.MAX_VALUE
        // Small movements are ignored so the list is not rebuilt on every fix.
        if (distance > 20.0) {
            mutableCurrent.update { location }
        }
    }

    override fun onDataChanged() {
        // Any change in stored data is turned into a new token so the list is rebuilt.
        launchCoroutine {
            selectedId.emit(UUID.randomUUID())
        }
    }

    /**
     * State changes of the reader are ignored.
     */
    override fun onStateChanged(state: LocationReader.State) = Unit

    /**
     * The four registrations are paired with the removals in onStop, so updates flow only while
     * the screen is started.
     */
    override fun onStart() {
        locationReader.addListener(this)
        dataManager.addListener(this)
        statusMonitor.addListener(this)
        sharedPreferences.registerOnSharedPreferenceChangeListener(this)
    }

    /**
     * Emits a new token so the list reflects anything that changed while the screen was paused.
     */
    override fun onResume() {
        launchCoroutine {
            selectedId.emit(UUID.randomUUID())
        }
    }

    override fun onStop() {
        locationReader.removeListener(this)
        dataManager.removeListener(this)
        statusMonitor.removeListener(this)
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(this)
    }

    override fun onSharedPreferenceChanged(preferences: SharedPreferences?, key: String?) {
        // Keys are resolved from resources on each call. Only these three settings change how
        // items are displayed; a null or other key is ignored.
        val keys = listOf(
            R.string.settingsLocationType,
            R.string.settingsDistanceUnit,
            R.string.settingsAltitudeUnit
        ).map { getString(it) }
        if (key in keys.toSet()) {
            selectedId.value = UUID.randomUUID()
        }
    }

    private companion object {
        /**
         * Length in milliseconds of the loading indicator shown by syncData.
         */
        const val DELAY_DURATION = 100L
    }

}
