/*
 * Shows the device's location on a screen: location reader callbacks write into currentLocation,
 * which feeds derived flows for the UI state, the subtitle and the formatted location. The
 * subtitle also follows lastUpdateTime, and the UI state also follows a refresh token that is
 * replaced when display settings change. startListening and stopListening, and onResume and
 * onPause, must be called in pairs so the listeners registered with the reader, the preferences
 * and the timer are removed again. Image processing and saving run in coroutines and report
 * through shared flows, messages or errors.
 */
package com.quanoria.android.apps.gps.coordinates.ui.front

import android.content.SharedPreferences
import androidx.lifecycle.viewModelScope
import com.quanoria.android.apps.gps.coordinates.R
import com.quanoria.android.apps.lifecycle.manager.lib.android.LifecycleManager
import datamanager.DataManager
import flowutils.combineState
import flowutils.mapState
import image.ImageProcessor
import java.io.File
import java.util.UUID
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.datetime.Instant
import locationdata.LocationData
import locationdata.LocationParams
import locationdata.ProcessedImage
import locationdata.SavedLocation
import locationmodel.FormattedLocation
import locationmodel.Location
import locationreader.LocationReader
import notifier.LocationNotifier
import settings.DataFormatter
import settings.SettingsProvider
import timer.TimerHelper
import uistate.UiState
import viewmodel.BaseViewModel
import viewmodel.FormattedLocationMapper
import viewmodel.SubtitleMapper
import viewmodel.UiStateMapper

internal class FrontViewModelImpl(
    private val dataManager: DataManager,
    private val locationReader: LocationReader,
    private val timerHelper: TimerHelper,
    private val locationNotifier: LocationNotifier,
    private val lifecycleManager: LifecycleManager,
    private val settingsProvider: SettingsProvider,
    private val imageProcessor: ImageProcessor,
    private val dataFormatter: DataFormatter,
    private val preferences: SharedPreferences,
) : BaseViewModel(), LocationReader.LocationListener, TimerHelper.TimerListener,
    SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * A StateFlow skips values equal to the current one, so a fresh random UUID is assigned to
     * force uiState to recompute while currentLocation stays the same.
     */
    private val refreshTrigger = MutableStateFlow(UUID.randomUUID())
    /**
     * Set once and never cleared, so the tutorial event fires at most once for each instance.
     */
    private val tutorialShown = MutableStateFlow(false)

    override val tutorialEvents: MutableSharedFlow<Unit> = MutableSharedFlow()
    /**
     * Seeded from the reader's last known location, which may be null until the first callback
     * arrives.
     */
    private val currentLocation: MutableStateFlow<Location?> = MutableStateFlow(locationReader.getLocation())
    override val uiState: StateFlow<UiState> = combineState(viewModelScope, currentLocation,
        refreshTrigger, UiStateMapper(this))

    private val lastUpdateTime = MutableStateFlow(Instant.now())
    override val subtitle: StateFlow<String> = combineState(viewModelScope, currentLocation,
        lastUpdateTime, SubtitleMapper(this))
    /**
     * Starts from the reader's current state and is then updated only by onLocationStateChanged.
     */
    override val locationState: MutableStateFlow<LocationReader.LocationState> = MutableStateFlow(locationReader.getState())

    /**
     * With no replay or buffer, emit suspends until every collector takes the image, and an image
     * emitted while nobody collects is lost.
     */
    override val resultEvents: MutableSharedFlow<ProcessedImage> = MutableSharedFlow()
    override val formattedLocation: StateFlow<FormattedLocation> = mapState(
        viewModelScope, currentLocation, FormattedLocationMapper(this))

    override fun processImage(file: File, time: Long?, locationData: LocationData) {
        launchCoroutine {
            imageProcessor.process(file, time, locationData).onSuccess {
                resultEvents.emit(it)
            }.onFailure {
                showError(getString(R.string.unknownError), it)
            }
        }
    }

    override fun saveLocationData(locationData: LocationData, params: LocationParams) {
        launchCoroutine {
            val result = locationData.toSavedLocation(params)
            // Data that is already a SavedLocation is stored as an update, and anything else as a
            // new entry.
            val isNew = locationData !is SavedLocation
            dataManager.save(result, isNew).onSuccess {
                emitEvent(messages, getString(com.quanoria.android.apps.gps.coordinates.R.string.locationSaved))
                // With no current lifecycle owner the notification is skipped, but the saved
                // message is still emitted.
                lifecycleManager.getCurrentOwner()?.let {
                    locationNotifier.notifyLocation(it)
                }
            }.onFailure {
                showError(getString(R.string.failedToUpdateData), it)
            }
        }
    }

    // Signals the tutorial once, after the first location is known.
    fun checkTutorial() {
        if (currentLocation.value != null && !tutorialShown.value) {
            // The flag is set before the delayed launch, so calls from onResume or
            // onLocationChanged during the 0.1 second wait start no second emission.
            tutorialShown.value = true
            viewModelScope.launch {
                delay(0.1.seconds)
                emitEvent(tutorialEvents, Unit)
            }
        }
    }

    override fun refreshTime() {
        lastUpdateTime.value = Instant.now()
    }

    override fun onLocationChanged(location: Location) {
        currentLocation.value = location
        // A new fix also stamps the update time, so the subtitle recomputes together with the
        // location.
        lastUpdateTime.value = Instant.now()
        checkTutorial()
    }

    override fun onLocationStateChanged(state: LocationReader.LocationState) {
        locationState.value = state
    }

    override fun onResume() {
        timerHelper.addListener(this)
        checkTutorial()
    }

    override fun onPause() {
        timerHelper.removeListener(this)
    }

    override fun startListening() {
        locationReader.addListener(this)
        preferences.registerOnSharedPreferenceChangeListener(this)
    }

    override fun stopListening() {
        locationReader.removeListener(this)
        preferences.unregisterOnSharedPreferenceChangeListener(this)
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        // Settings that change how the location is displayed force a refresh of the UI state.
        val locationFormatKeys = listOf(
            R.string.settingsLocationType,
            R.string.settingsAccuracyUnit,
            R.string.settingsAltitudeUnit
        ).map { getString(it) }
        // A null key is not in the list, so it triggers no refresh.
        if (key in locationFormatKeys) {
            refreshTrigger.value = UUID.randomUUID()
        }
    }
}
