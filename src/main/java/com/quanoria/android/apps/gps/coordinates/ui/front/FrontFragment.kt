/*
 * Shows the device's current position on a data-bound screen and routes user actions that depend
 * on it. The view is inflated with a FrontViewModelImpl that the fragment reads back through the
 * binding. setupViews then wires three things: view visibility, a status dot that follows the view
 * model's location state, and listeners from the router and the photo dialog that feed photo and
 * location results into the view model. Each click first goes through the interstitial-ad check.
 * Most actions then fetch a location through launchWithLocation before sharing, saving,
 * photographing or sending an SOS.
 */
package com.quanoria.android.apps.gps.coordinates.ui.front

import analytics.Logger
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import ads.AdvertViewer
import base.BaseFragment
import base.FrontViewModel
import com.quanoria.android.apps.ads.lib.android.main.showInterstitialAdIfNeeded
import com.quanoria.android.apps.gps.coordinates.R
import databinding.FragmentFrontBinding
import dialog.PhotoDialogManager
import extensions.startIntent
import extensions.text
import gps.LocationReader
import intents.IntentGenerator
import javax.inject.Inject
import kotlinx.coroutines.launch
import model.CurrentLocation
import navigation.Routing
import onboarding.Tutorial
import positioning.LocationProvider
import screen.ScreenConfig
import screen.ScreenType
import settings.AppSettings
import storage.LocalStorage
import visibility.FragmentVisibility

class FrontFragment : BaseFragment<FrontViewModel>() {

    @Inject
    lateinit var appSettings: AppSettings

    @Inject
    lateinit var locationProvider: LocationProvider

    @Inject
    lateinit var photoDialogManager: PhotoDialogManager

    @Inject
    lateinit var intentGenerator: IntentGenerator

    @Inject
    lateinit var localStorage: LocalStorage

    @Inject
    lateinit var routing: Routing

    @Inject
    lateinit var locationReader: LocationReader

    @Inject
    lateinit var advertViewer: AdvertViewer

    @Inject
    lateinit var tutorial: Tutorial

    @Inject
    lateinit var lifecycleManager: com.quanoria.android.apps.lifecycle.manager.lib.android.LifecycleManager

    /**
     * Holds the binding only while a view exists: it is set in onCreateView and cleared in
     * releaseBinding.
     */
    private var _binding: FragmentFrontBinding? = null

    /**
     * Reading this while the backing field is null throws IllegalArgumentException from
     * requireNotNull, so it may only be used between onCreateView and releaseBinding.
     */
    val binding: FragmentFrontBinding get() = requireNotNull(_binding)

    /**
     * Taken from the binding, so it has the same lifetime limits as binding and is the same
     * instance that onCreateView put on the layout.
     */
    override val viewModel: FrontViewModel get() = requireNotNull(binding.viewModel)

    /**
     * Builds ten hints in display order, from the coordinates through to the long-press copy hint,
     * then hands them to the tutorial under one key; latitudeBase is targeted by both the first
     * and the last step.
     */
    private suspend fun showTutorial() {
        val tuts = listOf(
            Tutorial.Step.Hint(
                text(R.string.latLngTut),
                listOf(
                    R.id.latitude,
                    R.id.latitudeBase
                )
            ),
            Tutorial.Step.Hint(
                text(R.string.altitudeTut),
                R.id.altitude
            ),
            Tutorial.Step.Hint(
                text(R.string.gpsAccuracyTut),
                R.id.latLngAccuracy
            ),
            Tutorial.Step.Hint(
                text(R.string.locationAgeTut),
                R.id.locationAge
            ), Tutorial.Step.Hint(
                text(R.string.numberOfSatellitesTut),
                R.id.numberOfSatellites
            ),
            Tutorial.Step.Hint(
                text(R.string.locationStateTut),
                R.id.locationStateButton
            ),
            Tutorial.Step.Hint(
                text(R.string.takePhotoTut),
                R.id.takePhotoButton
            ),
            Tutorial.Step.Hint(
                text(R.string.saveLocationTut),
                R.id.frontMenuAddLocation
            ),
            Tutorial.Step.Hint(
                text(R.string.compassTut),
                R.id.frontMenuCompass
            ),
            Tutorial.Step.Hint(
                text(R.string.longPressCopyTut),
                R.id.latitudeBase
            )
        )

        // This key has to match the string that the messages observer passes to isShown.
        val options =
            Tutorial.Options("FrontViewTutorial", text(R.string.myLocalization), tuts)
        tutorial.show(
            this,
            options,
            true
        )
    }

    /**
     * Runs in the view's lifecycle scope, so a pending lookup is cancelled when the view is
     * destroyed; useRic stays false unless a caller sets it, which only the SOS action does.
     */
    private fun launchWithLocation(useRic: Boolean = false, location: (CurrentLocation) -> Unit) {
        viewLifecycleOwner.lifecycleScope.launch {
            locationProvider.withLocation(this@FrontFragment, useRic = useRic, location)
        }
    }

    override fun getMenuId(): ScreenConfig = ScreenConfig.Named(
        "FrontView",
        R.menu.front_menu,
        ScreenType.SmallScreenPortrait
    )

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment returns the root and the framework attaches
        // it to the container.
        _binding = FragmentFrontBinding.inflate(
            inflater,
            container,
            false
        ).apply {
            // Scoping to the fragment keeps the same view model across view recreation, and
            // storing it on the binding makes layout expressions and the viewModel getter share
            // that one instance.
            viewModel = ViewModelProvider(this@FrontFragment)[FrontViewModelImpl::class.java]
            // Uses the view's owner rather than the fragment's, so bound LiveData stops updating
            // once the view is torn down.
            lifecycleOwner = viewLifecycleOwner
        }
        return binding.root
    }

    /**
     * After this, binding and viewModel throw until onCreateView runs again.
     */
    override fun releaseBinding() {
        _binding = null
    }

    override fun setupViews(savedInstanceState: Bundle?) {
        // Latitude and longitude views both receive the same decimal-format flag, so the two
        // coordinates always change together.
        FragmentVisibility.setVisibility(
            this,
            listOf(binding.latitude, binding.latitudeBase),
            localStorage.isDecimalFormat()
        )
        FragmentVisibility.setVisibility(
            this,
            listOf(binding.longitude, binding.longitudeBase),
            localStorage.isDecimalFormat()
        )
        // These four detail fields are always passed false here.
        FragmentVisibility.setVisibility(
            this@FrontFragment,
            listOf(
                binding.altitude,
                binding.latLngAccuracy,
                binding.locationAge,
                binding.numberOfSatellites
            ),
            false
        )
        binding.run {
            locationStateButton.setOnClickListener(this@FrontFragment)
            takePhotoButton.setOnClickListener(this@FrontFragment)
        }

        // The router delivers a taken photo together with the location it was taken at, and both
        // go to processImage.
        routing.setPhotoListener { result, locationData ->
            viewModel.processImage(result.imagePath, result.photoId, locationData)
        }

        // The value is read again inside the block; any state other than the three named ones,
        // including null, falls to red, so for example ESTIMATED gives the yellow dot.
        observe(viewModel.locationState) {
            val drawable = when (viewModel.locationState.value) {
                LocationReader.State.PERFECT -> R.drawable.location_state_dot_green
                LocationReader.State.ESTIMATED -> R.drawable.location_state_dot_yellow
                LocationReader.State.BASIC -> R.drawable.location_state_dot_orange
                else -> R.drawable.location_state_dot_red
            }
            binding.locationStateButton.setImageResource(drawable)
        }

        observe(viewModel.messages) {
            // Suspends until the lifecycle is resumed, so the tutorial is never started from a
            // paused screen; every emission repeats the check below.
            lifecycleManager.awaitResumed()
            // The key must match the one in the tutorial options, or this check and the shown
            // tutorial refer to different entries. Only a tutorial not yet shown is shown.
            if (!tutorial.isShown("FrontViewTutorial")) {
                showTutorial()
            }
        }

        // Each result event opens the photo dialog with that result.
        observe(viewModel.resultEvents) { result ->
            photoDialogManager.show(result)
        }

        routing.setLocationListener { result, params ->
            viewModel.saveLocationData(result, params)
        }

        // The dialog's callbacks lead into the same processImage and saveLocationData calls as the
        // router listeners, so both entry points end in one place.
        photoDialogManager.setCallbacks(
            photoDataListener = {
                val photo = it.photo
                viewModel.processImage(photo.imagePath, photo.photoId, it.locationData)
            },
            locationDataListener = { locationData, params ->
                viewModel.saveLocationData(locationData, params)
            }
        )
    }

    override fun onClick(view: Int) {
        // The ad check runs before the when, so the chosen action starts only after it returns.
        viewLifecycleOwner.lifecycleScope.launch {
            advertViewer.showInterstitialAdIfNeeded()
            when (view) {
                R.id.frontMenuHelp -> {
                    Logger.log(Logger.EventType.Click, "FrontHelpClick")
                    // The location is fetched but not used; on arrival a second coroutine is
                    // started in the fragment's own lifecycleScope rather than the view's to show
                    // help.
                    launchWithLocation {
                        lifecycleScope.launch {
                            showHelp(this@FrontFragment)
                        }
                    }
                }
                R.id.frontMenuShare -> {
                    Logger.log(Logger.EventType.Click, "ShareCurrentLocationClick")
                    // The share intent is built from the full location data, while SOS below
                    // passes only its location.
                    launchWithLocation { locationData ->
                        startIntent(
                            intentGenerator.createShareIntent(locationData)
                        )
                    }
                }
                R.id.frontMenuAddLocation -> {
                    Logger.log(Logger.EventType.Click, "SaveNewLocationClick")
                    launchWithLocation {
                        routing.openSaveLocation(it)
                    }
                }
                R.id.takePhotoButton -> {
                    Logger.log(Logger.EventType.Click, "SaveNewPhotoLocationClick")
                    launchWithLocation { locationData ->
                        routing.openTakePhoto(locationData, null)
                    }
                }
                R.id.frontMenuSos -> {
                    Logger.log(Logger.EventType.Click, "SosClick")
                    // Only this action requests the location with useRic set to true.
                    launchWithLocation(useRic = true) {
                        startIntent(
                            intentGenerator.createSosIntent(it.location)
                        )
                    }
                }
                // This action and the compass below do not wait for a location and open their
                // screens at once.
                R.id.locationStateButton -> {
                    Logger.log(Logger.EventType.Click, "LocationAccuracyClick")
                    routing.openLocationAccuracy()
                }
                R.id.frontMenuCompass -> {
                    Logger.log(Logger.EventType.Click, "FrontCompassClick")
                    routing.openCompass(mapCoordinates = null)
                }
            }
        }
    }

    companion object {
        const val INDEX = 0
    }

}
