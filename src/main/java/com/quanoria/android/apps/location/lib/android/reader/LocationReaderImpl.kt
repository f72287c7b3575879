/*
 * Decides whether a location provider should run, from location permissions, whether the process
 * is resumed, the readInBackground setting and whether any background service is held, and relays
 * location and state changes to listeners. The reader registers on the process lifecycle at
 * construction; resume, pause and any state change reported to it rerun updateState, which stops
 * or starts the provider and publishes the result through setState. getLocation runs the same
 * check before each read.
 */
package com.quanoria.android.apps.location.lib.android.reader

import analytics.Analytics

import android.util.Log

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.withStarted

import cache.LastLocationSource
import cache.LastLocationStore

import com.quanoria.android.apps.lifecycle.manager.lib.android.LifecycleManagerImpl
import com.quanoria.android.apps.location.lib.android.tools.BackgroundServiceHolderImpl

import factory.LocationProviderFactory

import java.util.LinkedHashSet

import model.LocationData

import permissions.hasBackgroundLocationPermission
import permissions.hasLocationPermission

import reader.LocationReader
import reader.LocationReaderConfig
import reader.LocationReaderListener
import reader.LocationReaderSettings
import reader.LocationReaderState

internal class LocationReaderImpl(
    private var settings: LocationReaderSettings,
    private val config: LocationReaderConfig?
) : LocationReader,
    LocationReaderListener,
    DefaultLifecycleObserver,
    LastLocationSource {

    /**
     * Always true, so the start branch depends only on the background setting, foreground and
     * service checks.
     */
    private val autoStart = true
    private var state = LocationReaderState.Stopped
    /**
     * Listeners are notified in the order added, and adding one twice keeps a single entry.
     */
    private val listeners = LinkedHashSet<LocationReaderListener>()
    private val lifecycleObserver = LocationProviderFactory(this)
    /**
     * The provider is built once, from the settings given at construction.
     */
    private var locationProvider = lifecycleObserver.create(settings)
    private val backgroundService = BackgroundServiceHolderImpl()

    init {
        // Add the observer to the ProcessLifecycleOwner
        requireNotNull(LifecycleManagerImpl.instance).processLifecycle.lifecycle.addObserver(this)
    }

    private fun setState(newState: LocationReaderState) {
        // Setting the same state again neither logs nor notifies.
        if (state != newState) {
            state = newState
            logState()
            listeners.forEach { it.onStateChanged(newState) }
        }
    }

    private fun updateState() {
        val lifecycleManager = requireNotNull(LifecycleManagerImpl.instance)
        val currentState = locationProvider.state
        val permissionRequested = settings.readInBackground
        val permissionFine = settings.readerType.requiresPermission()
        val permissionBackground = settings.readerType.requiresBackgroundPermission()
        // Foreground means at least RESUMED, so a started but paused process counts as background.
        val isInForeground = requireNotNull(LifecycleManagerImpl.instance).processLifecycle.lifecycle
            .currentState.isAtLeast(Lifecycle.State.RESUMED)
        val isServiceRunning = backgroundService.services.isNotEmpty()

        val context = lifecycleManager.context
        // Branches are tried in order. Example: permission granted, readInBackground false,
        // process paused, no service: the first two fail, the third fails as all three flags are
        // false, so the provider stops and the state becomes Stopped.
        when {
            // If I still do not have the minimum required permission for the library
            // then the reading MUST stop and the new State must the NoPermission regardless of anything else
            permissionFine && !context.hasLocationPermission() -> {
                if (currentState != LocationReaderState.Stopped) locationProvider.stop()
                setState(LocationReaderState.NoPermission)
            }

            // Reached only with fine permission held; blocks reading when background reading is
            // requested, background permission is missing, and neither foreground nor a service
            // keeps it alive.
            permissionFine && !context.hasBackgroundLocationPermission() && permissionRequested && !isInForeground && !isServiceRunning -> {
                if (currentState != LocationReaderState.Stopped) locationProvider.stop()
                setState(LocationReaderState.NoBackgroundPermission)
            }

            autoStart && (permissionRequested || isInForeground || isServiceRunning) -> {
                // The published state mirrors the provider's; a Stopped or FailedToStart provider
                // is then started, so a failed start is retried on each later update.
                setState(currentState)
                if (currentState == LocationReaderState.Stopped || currentState == LocationReaderState.FailedToStart) {
                    locationProvider.start()
                }
            }

            // In every other case the reading stops
            else -> {
                if (currentState != LocationReaderState.Stopped) locationProvider.stop()
                setState(LocationReaderState.Stopped)
            }
        }
    }

    override fun onCreate(owner: LifecycleOwner) {
        // do nothing
    }

    override fun onStart(owner: LifecycleOwner) {
        // do nothing
    }

    override fun onResume(owner: LifecycleOwner) {
        // Pause and resume are the process events that change isInForeground.
        updateState()
    }

    override fun onPause(owner: LifecycleOwner) {
        updateState()
    }

    override fun onStop(owner: LifecycleOwner) {
        // do nothing
    }

    override fun onDestroy(owner: LifecycleOwner) {
        // do nothing
    }

    override fun onLocationChanged(location: LocationData) {
        listeners.forEach { it.onLocationChanged(location) }
    }

    override fun onStateChanged(state: LocationReaderState) {
        // The reported state is not copied; updateState re-reads it along with permissions and
        // foreground status.
        updateState()
    }

    fun logConfig() {
        Analytics.instance.setProperty("locationReaderType", settings.readerType.analyticsName())
        // Whole milliseconds, e.g. 1.5 seconds logs as "1500"; the distance below is truncated to
        // an integer.
        Analytics.instance.setProperty("minTimeInterval", settings.minTimeInterval.inWholeMilliseconds.toString())
        Analytics.instance.setProperty("minDistanceInterval", settings.minDistanceInterval.toInt().toString())
    }

    private fun logState() {
        Log.d("halo_location_lib", arrayOf<Any>("LocationReaderState=${state.name}").joinToString(", "))
    }

    /**
     * Add a new listener for location updates
     */
    fun addListener(onChangeListener: LocationReaderListener) {
        listeners.add(onChangeListener)
    }

    /**
     * Remove the listener for location updates
     */
    fun removeListener(onChangeListener: LocationReaderListener) {
        listeners.remove(onChangeListener)

        // persist all cached last locations
        LastLocationStore.persistAll()
    }

    // Without background permission the read waits until the app is started again
    suspend fun getLocation(readLocation: suspend () -> LocationData?): LocationData? {
        // Refreshing first picks up permission changes since the last lifecycle event.
        this.updateState()
        val currentState = state
        // Without fine permission readLocation is never called.
        if (currentState == LocationReaderState.NoPermission) return null
        if (currentState == LocationReaderState.NoBackgroundPermission) {
            requireNotNull(LifecycleManagerImpl.instance).processLifecycle.lifecycle.withStarted { }
        }
        return readLocation()
    }

    companion object {
        private var instance: LocationReaderImpl? = null
    }
}
