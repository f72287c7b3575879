/*
 * Runs the map screen: it inflates a data-bound layout, gives the map view to MapManager, and
 * passes map taps, button and menu clicks and results from other screens into MapViewModel. State
 * comes back through observed view model streams, which redraw markers, switch between the
 * expanded and collapsed layout, show the filter badge and open the photo dialog. The fragment
 * passes its create, resume, pause, save and low-memory callbacks on to the map view by hand. The
 * binding exists only between onCreateView and destroyViews, so every read of binding must fall
 * inside that window.
 */
package com.quanoria.android.apps.gps.coordinates.ui.map

import ads.AdvertViewer
import ai.w_2
import analytics.AnalyticalWrapper
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.withStarted
import com.quanoria.android.apps.ads.lib.android.main.showInterstitialAdIfNeeded
import com.quanoria.android.apps.gps.coordinates.R
import com.quanoria.android.apps.lifecycle.manager.lib.android.LifecycleManager
import dagger.hilt.android.AndroidEntryPoint
import databinding.FragmentMapBinding
import errors.resolveString
import errors.showError
import extensions.applyMapDesign
import extensions.showPopup
import geo.MapPosition
import help.MapHelpTutorial
import javax.inject.Inject
import kotlinx.coroutines.launch
import location.LocationData
import location.NewLocation
import location.SavedLocation
import map.BaseToolbarFragment
import map.MapViewModel
import maps.MapManager
import photos.PhotoDialogManager
import preferences.Preferences
import routing.Routing
import storage.LocalStorage
import storage.MapLocationHelper
import toolbar.ScreenClass
import toolbar.ToolbarConfig
import tutorial.Tutorial

@AndroidEntryPoint
class MapFragment :
    BaseToolbarFragment<MapViewModel>(),
    MapManager.Listener {

    /**
     * Null outside the view's life: set in onCreateView and cleared in destroyViews, so the
     * fragment keeps no view once that view is gone.
     */
    private var _binding: FragmentMapBinding? = null
    /**
     * requireNotNull throws IllegalArgumentException when this is read before onCreateView or
     * after destroyViews, which is why onLowMemory reads _binding instead.
     */
    val binding: FragmentMapBinding get() = requireNotNull(_binding)

    /**
     * A getter, so each read builds a fresh WithMenu from the same menu resource and screen class.
     */
    override val toolbarConfig: ToolbarConfig
        get() = ToolbarConfig.WithMenu(
            "MapView",
            R.menu.map_menu,
            ScreenClass.SmallScreenPortrait
        )

    @Inject lateinit var mapManager: MapManager
    @Inject lateinit var routing: Routing    // Navigation and results from other screens
    @Inject lateinit var photoDialogManager: PhotoDialogManager    // Shows the photo dialog
    @Inject lateinit var preferences: Preferences
    @Inject lateinit var mapLocationHelper: MapLocationHelper
    @Inject lateinit var localStorage: LocalStorage
    @Inject lateinit var advertViewer: AdvertViewer
    @Inject lateinit var lifecycleManager: LifecycleManager
    @Inject lateinit var tutorial: Tutorial

    /**
     * The view model is held by the binding, not by a field, so this read has the same window as
     * binding and fails outside it.
     */
    override val viewModel: MapViewModel
        get() = requireNotNull(binding.viewModel)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The view model comes from ViewModelProvider scoped to this fragment, so it outlives the
        // view. The lifecycle owner is the view's, so bound observables stop updating once the
        // view is destroyed. attachToParent is false because the fragment manager adds the
        // returned root to the container itself.
        val mapBinding = FragmentMapBinding.inflate(inflater, container, false)

        // Initialize view model
        mapBinding.viewModel = ViewModelProvider(this)[MapViewModelImpl::class.java]

        // Set lifecycle owner
        mapBinding.lifecycleOwner = viewLifecycleOwner

        // Stored only after the view model and lifecycle owner are set, so anything reading
        // binding sees a fully set-up instance.
        _binding = mapBinding

        return binding.root
    }

    /**
     * The order matters: the manager is released before the map view it was attached to, and the
     * binding is cleared last because both earlier steps read it. runCatching keeps a failing map
     * teardown from skipping the null assignment.
     */
    override fun destroyViews() {
        mapManager.destroy()
        runCatching { binding.mapView.onDestroy() }
        _binding = null
    }

    /**
     * The saved bundle goes to the map view before mapManager.attach further down hands that view
     * to the manager.
     */
    override fun setupViews(savedInstanceState: Bundle?) {
        binding.mapView.apply {
            onCreate(savedInstanceState)
        }

        // Register map interactions
        binding.selectedLocationButton.setOnClickListener(this)
        // All these buttons share one handler. onClick below tells them apart by view id, so a new
        // button needs both a registration here and a branch there.
        binding.currentLocationButton.setOnClickListener(this)
        binding.mapTypeButton.setOnClickListener(this)
        binding.searchAddressButton.setOnClickListener(this)
        binding.searchLatLngButton.setOnClickListener(this)
        binding.allLocationsButton.setOnClickListener(this)
        binding.numberOfFiltersReset.setOnClickListener(this)
        binding.expandButton.setOnClickListener(this)
        binding.moreButton.setOnClickListener(this)

        // Set correct map type
        binding.mapTypeButton.setImageResource(mapManager.mapTypeIcon())

        // Attach the map view and listen for map events
        mapManager.attach(binding.mapView, this)

        // Apply map design to primary components
        applyMapDesign(
            listOf(
                binding.listOfSavedButtons,
                binding.showTrackerContainer
            ),
            localStorage.isMapDesignEnabled()
        )

        // Apply map design to primary components
        applyMapDesign(
            listOf(
                binding.preferredLatitude,
                binding.preferredLongitude,
                binding.latitudeFormat,
                binding.longitudeFormat,
                binding.textFormat,
            ),
            false
        )

        // The result's position and timestamp are split out and passed with the router's
        // locationData to updateLocation, the same call the photo dialog's first listener makes.
        routing.setOnSearchResultListener { result, locationData ->
            viewModel.updateLocation(
                result.position,
                result.timestamp,
                locationData
            )
        }

        // Observe photo dialog requests
        observe(viewModel.photoDialogRequests()) { request ->
            photoDialogManager.show(request)
        }

        // Observe the locations to show on the map
        observe(viewModel.mapLocations()) {
            // A null emission is skipped, so the map keeps the markers it already shows. Otherwise
            // the pair's first and second go to showLocations unchanged.
            if (it == null) return@observe

            // Update the map view
            mapManager.showLocations(it.first, it.second)
        }

        // Observe photo dialog event and response
        photoDialogManager.setListeners(
            { request ->
                viewModel.updateLocation(
                    request.result.position,
                    request.result.timestamp,
                    request.locationData
                )
            }
        ) { locationData, params ->
            viewModel.updateLocationParams(
                locationData,
                params
            )
        }

        // Observe pickers callback
        routing.setOnLocationPickedListener { location ->
            viewModel.onSavedLocationResult(location)
        }

        // Each routing listener feeds a result from another screen straight into one view model
        // method, and the fragment keeps no copy of these results.
        routing.setOnLocationParamsListener { savedLocationData, params ->
            viewModel.updateLocationParams(
                savedLocationData,
                params
            )
        }

        // Observe location list results
        routing.setOnLocationListListener { locationDataList, index ->
            viewModel.onLocationListResult(
                locationDataList.first() as SavedLocation,
                index
            )
        }

        routing.setOnLocationParamsListener { locationData, params ->
            viewModel.updateLocationParams(
                locationData,
                params
            )
        }

        // Observe map area results
        routing.setOnMapAreaListener { mapArea ->
            viewModel.onMapAreaResult(mapArea)
        }

        // Observe update filter
        routing.setOnFilterListener { filter ->
            viewModel.updateFilter(filter)
        }

        // Update the map layout when it is expanded or collapsed
        observe(viewModel.expanded()) {
            // Each change of expanded animates the layout. The launch below handles the first
            // layout, without animation.
            updateMapState(animated = true)
        }

        // withStarted suspends until the fragment is at least STARTED, then snaps the motion
        // layout to the stored state, so a restored expanded map appears without playing the
        // transition.
        lifecycleScope.launch {
            withStarted {
                updateMapState(animated = false)
            }
        }

        // Update filter buttons when new filter is applied
        observe(viewModel.appliedFilters()) { filters ->
            binding.numberOfFilters.text = context?.getString(
                R.string.appliedNFilters,
                filters.size
            )

            // Apply the container visibility to every constraint set of the motion layout
            val container = binding.numberOfFiltersContainer
            // A visibility set on the view alone would be replaced by the motion layout's
            // constraint sets at the next transition, so the value is written into every set.
            // Example: two applied filters give the text for 2 and VISIBLE in each set, while zero
            // filters give GONE in each.
            val visibility = if (filters.isEmpty()) View.GONE else View.VISIBLE
            // The cast requires the container's direct parent to be a MotionLayout; any other
            // parent throws ClassCastException.
            val motionLayout = container.parent as MotionLayout
            for (constraintSetId in motionLayout.constraintSetIds) {
                motionLayout.getConstraintSet(constraintSetId)?.let { constraintSet ->
                    constraintSet.getConstraint(container.id).propertySet.visibility = visibility
                    constraintSet.applyTo(motionLayout)
                }
            }
        }

        // Observe request to show tutorial
        observe(viewModel.tutorialRequests()) {
            // Wait for the lifecycle manager before checking the tutorial
            lifecycleManager.awaitResumed()

            // Check if tutorial is needed
            if (tutorial.shouldShow("MapViewTutorial")) showMapHelpTutorial()
        }
    }

    /**
     * Every click first calls the ad helper, then branches on the id. Ids with no branch fall
     * through the when and do nothing. mapMenuInfo and mapMenuFilter, which no button above
     * registers, also arrive through this method.
     */
    override fun onClick(buttonId: Int) {
        // Launched in the view's lifecycle scope, so a click still being handled is cancelled with
        // the view instead of touching a cleared binding.
        viewLifecycleOwner.lifecycleScope.launch {
            advertViewer.showInterstitialAdIfNeeded()

            when (buttonId) {
                R.id.mapMenuInfo -> {
                    // Track
                    AnalyticalWrapper.trackEvent(
                        category = AnalyticalWrapper.Category.MAP,
                        action = "MapHelpClick"
                    )

                    // showMapHelpTutorial returns every failure, a missing step included, as a
                    // Result. Only this branch turns that failure into a visible error; the
                    // tutorial observer ignores it.
                    showMapHelpTutorial().onFailure { error ->
                        showError(resolveString(R.string.failedToShowHelp, this@MapFragment), error)
                    }
                }
                R.id.selectedLocationButton -> {
                    // Track
                    AnalyticalWrapper.trackEvent(
                        category = AnalyticalWrapper.Category.MAP,
                        action = "ZoomSelectedLocationClick"
                    )

                    // Move to the selected location
                    mapManager.zoomToSelectedLocation()
                }
                R.id.numberOfFiltersReset -> {
                    // Track
                    AnalyticalWrapper.trackEvent(
                        category = AnalyticalWrapper.Category.MAP,
                        action = "MapClearFiltersClick"
                    )

                    viewModel.clearFilters()
                }
                R.id.expandButton -> {
                    // Track
                    AnalyticalWrapper.trackEvent(
                        category = AnalyticalWrapper.Category.MAP,
                        action = "ExpandMapClick"
                    )

                    // Toggle the expanded map
                    viewModel.toggleExpanded()
                }
                R.id.searchAddressButton -> {
                    // Track
                    AnalyticalWrapper.trackEvent(
                        category = AnalyticalWrapper.Category.MAP,
                        action = "SearchByAddressClick"
                    )

                    // Let's navigate to search address page
                    routing.openSearchByAddress()
                }
                R.id.searchLatLngButton -> {
                    // Track
                    AnalyticalWrapper.trackEvent(
                        category = AnalyticalWrapper.Category.MAP,
                        action = "SearchByLatLngClick"
                    )

                    // Let's navigate to search lat/lng page
                    routing.openSearchByLatLng()
                }
                R.id.moreButton -> {
                    // The current selection is read once, and the popup callback captures this
                    // value, so a later change of selection does not redirect the chosen menu
                    // action.
                    val selectedInformation = viewModel.selectionState().value.selection.location

                    // Saved and new selections get different menus; any other selection type, or
                    // none, shows no popup.
                    if (selectedInformation is SavedLocation) {
                        // Menu items that depend on the photo data
                        val extraActionIds = buildList {
                            // Share and preview depend on photo and edit depends on editablePhoto.
                            // Each item is added only when the w_2.f check does not flag that
                            // value, the same check that onPhotoSelected applies.
                            if (!w_2.f(selectedInformation.photo)) {
                                this.add(element = R.id.mapMoreMenuSharePhoto)
                                this.add(element = R.id.mapMoreMenuPreviewPhoto)
                            }

                            if (!w_2.f(selectedInformation.editablePhoto)) {
                                this.add(element = R.id.mapMoreMenuEditPhoto)
                            }
                        }

                        // Show menu - saved location
                        binding.moreButton.showPopup(
                            menuId = R.menu.map_more_menu_saved,
                            extraActionIds = extraActionIds,
                            callback = { menuItemId ->
                                viewModel.onMoreMenuItemSelected(menuItemId, selectedInformation)
                            }
                        )
                    } else if (selectedInformation is NewLocation) {
                        // Show menu - new location
                        binding.moreButton.showPopup(
                            menuId = R.menu.map_more_menu_new,
                            extraActionIds = emptyList(),
                            callback = { menuItemId ->
                                viewModel.onMoreMenuItemSelected(menuItemId, selectedInformation)
                            }
                        )
                    }
                }
                R.id.currentLocationButton -> {
                    // Track
                    AnalyticalWrapper.trackEvent(
                        category = AnalyticalWrapper.Category.MAP,
                        action = "ZoomCurrentLocationClick"
                    )

                    // Move to the current location
                    mapManager.zoomToCurrentLocation()
                }
                R.id.mapTypeButton -> {
                    // Track
                    AnalyticalWrapper.trackEvent(
                        category = AnalyticalWrapper.Category.MAP,
                        action = "MapTypeClick"
                    )

                    // Change the map type
                    mapManager.switchMapType()
                    // The icon is read again after the switch so the button matches the new map
                    // type, the same call setupViews makes at start.
                    binding.mapTypeButton.setImageResource(mapManager.mapTypeIcon())
                }
                R.id.allLocationsButton -> {
                    // Track
                    AnalyticalWrapper.trackEvent(
                        category = AnalyticalWrapper.Category.MAP,
                        action = "ZoomAllLocationsClick"
                    )

                    // Zoom all bounds
                    mapManager.zoomToAllLocations()
                }
                R.id.mapMenuFilter -> {
                    // Track
                    AnalyticalWrapper.trackEvent(
                        category = AnalyticalWrapper.Category.MAP,
                        action = "MapOpenFilters"
                    )

                    // Let's navigate to filter interface
                    routing.openFilters()
                }
            }
        }
    }

    /**
     * Returns a Result instead of throwing: requireNotNull turns a missing step into
     * IllegalArgumentException, and getOrThrow rethrows a failed show, and runCatching catches
     * both. As a suspend function it needs a coroutine, which both callers provide.
     */
    private suspend fun showMapHelpTutorial() = runCatching {
        tutorial.show(
            this@MapFragment,
            requireNotNull(
                MapHelpTutorial.createStep(
                    this@MapFragment,
                    viewModel.expanded().value,
                    binding.mapView
                )
            ),
            true
        ).getOrThrow()
    }

    /**
     * Passed on after super, so the map view resumes together with the fragment.
     */
    override fun onResume() {
        super.onResume()
        binding.mapView.apply {
            onResume()
        }
    }

    /**
     * Passed on after super, so the map view pauses together with the fragment.
     */
    override fun onPause() {
        super.onPause()
        binding.mapView.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // runCatching covers a save that happens while no binding exists, where reading binding
        // would throw.
        runCatching {
            binding.mapView.onSaveInstanceState(outState)
        }
    }

    override fun onLowMemory() {
        super.onLowMemory()
        // A fragment on the back stack has no view, and so no map to tell.
        _binding?.mapView?.onLowMemory()
    }

    /**
     * transitionToEnd and transitionToStart start an animated move. When animated is false,
     * progress is then set straight to 1 for expanded or 0 for collapsed, so the layout jumps
     * there. The more button's size follows the same state: 0 when expanded, 1 when collapsed.
     */
    private fun updateMapState(animated: Boolean) {
        // Animate the map layout
        if (viewModel.expanded().value) binding.motionLayout.transitionToEnd()
        else binding.motionLayout.transitionToStart()

        if (!animated) {
            binding.motionLayout.progress = if (viewModel.expanded().value) 1F else 0F
        }

        // Change the more button size
        binding.moreButton.size = if (viewModel.expanded().value) 0 else 1
    }

    companion object {
        const val initialFilterCount = 0
    }

    /**
     * MapManager calls this as its listener. The view model owns the selection; the fragment only
     * records the event and informs it.
     */
    override fun onLocationSelected(locationData: LocationData) {
        // Track
        AnalyticalWrapper.trackEvent(
            category = AnalyticalWrapper.Category.MAP,
            action = "LocationOnMapSelected"
        )

        viewModel.onLocationSelected(locationData)
    }

    /**
     * The tap position from the manager is tracked, then passed to the view model unchanged.
     */
    override fun onMapClicked(position: MapPosition) {
        // Track
        AnalyticalWrapper.trackEvent(
            category = AnalyticalWrapper.Category.MAP,
            action = "MapClick"
        )

        viewModel.onMapClicked(position)
    }

    /**
     * Only saved locations with a photo that w_2.f does not reject open a preview, the same test
     * that adds the photo items to the more menu; every other selection is ignored.
     */
    override fun onPhotoSelected(locationData: LocationData) {
        // Check if event is linked to photo view
        if (locationData !is SavedLocation || locationData.photo?.let { !w_2.f(it) } != true) return

        // Track
        AnalyticalWrapper.trackEvent(
            category = AnalyticalWrapper.Category.MAP,
            action = "MapShowPhotoClick"
        )

        // Open the photo preview
        routing.openPhotoPreview(
            photoRoute = locationData,
            allSavedLocations = viewModel.savedLocations().value ?: emptyList()
        )
    }
}
