/*
 * Shows a terrain map screen and connects its controls to an ElevationViewModel that is held in
 * the data binding. onCreateView inflates the binding and attaches the view model. setUpViews then
 * starts the MapView and MapController, sets the listeners and sliders, and adds observers that
 * apply contour and tile overlays to the map. The lifecycle callbacks forward to mapView.
 * releaseMap cleans up and clears the binding, so any later getBinding or getViewModel call
 * throws.
 */
package com.quanoria.android.apps.terrain.radar.lib.android.ui.elevation

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope

import base.BaseFragment
import base.MenuToolbarConfig
import base.OrientationMode
import base.ToolbarConfig

import com.quanoria.android.apps.gps.coordinates.R
import com.google.android.material.checkbox.MaterialCheckBox

import databinding.TrFragmentElevationBinding

import helpers.ElevationHelper

import kotlinx.coroutines.launch

import map.MapController

import selector.ModeSelectorDelegate

import tiles.TileHelper

import viewmodel.ElevationViewModel
import viewmodel.ElevationViewModelImpl

class ElevationFragment : BaseFragment<ElevationViewModel>(), ModeSelectorDelegate {

    val elevationHelper = ElevationHelper()
    val tileHelper = TileHelper()
    private val mapController = MapController()
    private var binding: TrFragmentElevationBinding? = null

    override fun createToolbarConfig(): ToolbarConfig {
        return MenuToolbarConfig(
            "TerrainRadarView", R.menu.tr_elevation_menu, OrientationMode.SmallScreenPortrait
        )
    }

    override fun onModeChanged(mode: Int) {
        // The coroutine belongs to the view lifecycle, so it is cancelled when the view is
        // destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            getViewModel().setStateVectors(mode)
        }
    }

    override fun releaseMap() {
        mapController.cleanUp()
        // If binding is already null, the exception from getBinding is swallowed here, so cleanup
        // still reaches the line that clears binding.
        runCatching {
            getBinding().mapView.onDestroy()
        }
        binding = null
    }

    override fun setUpViews(savedInstanceState: Bundle?) {
        getBinding().mapView.onCreate(savedInstanceState)
        mapController.launchMapController(getBinding().mapView)

        getBinding().modeSelector.setDelegate(this)
        getBinding().myLocationButton.setOnClickListener(this)
        getBinding().zoomInButton.setOnClickListener(this)
        getBinding().zoomOutButton.setOnClickListener(this)
        getBinding().compassButton.setOnClickListener(this)
        getBinding().layersButton.setOnClickListener(this)
        getBinding().settingsButton.setOnClickListener(this)

        getViewModel().satelliteSelectionObservers.observeNonNull {
        }
        observe(getViewModel().showMyLocationAlert()) {
        }
        getBinding().rangeSlider.apply {
            value = getViewModel().maxRange.state.value.toFloat()
            // The float slider value is cut to an integer before it goes to the view model, so
            // 12.7 becomes 12.
            addOnChangeListener { _, value, _ -> getViewModel().onRangeChanged(value.toInt()) }
            setLabelFormatter { value -> getViewModel().formatRangeToString(value) }
        }
        getBinding().groundContourCheckBox.run {
            isChecked = getViewModel().isGroundContourEnabled.value
            // Only STATE_CHECKED counts as enabled, so unchecked and indeterminate both send
            // false.
            addOnCheckedStateChangedListener { _, state ->
                getViewModel().onGroundContourChecked(state == MaterialCheckBox.STATE_CHECKED)
            }
        }
        getBinding().contourSlider.apply {
            // The slider shows the stored value shifted by 180
            value = getViewModel().contourInterval.value.let { if (it >= 180) it - 180 else it + 180 }.toFloat()
            addOnChangeListener { _, value, _ -> elevationHelper.onContourDistanceChanged(this@ElevationFragment, value.toInt()) }
        }

        observe(getViewModel().isGroundContourEnabled) {
            // Runs on each emission and applies the current contour flag to the controller's map.
            elevationHelper.setElevationContours(mapController.googleMap, it)
        }

        getBinding().contourSlider.setLabelFormatter { value -> getViewModel().formatContourToString(value) }

        observe(getViewModel().showMap) {
            tileHelper.setOverlay(mapController.googleMap, it)
        }

        observe(getViewModel().isFeetDistance) {}
        observe(getViewModel().maxRangeChanges) {}
        observe(getViewModel().contourIntervalChanges) {}
    }

    /**
     * Throws IllegalStateException before onCreateView or after releaseMap clears the binding.
     */
    fun getBinding(): TrFragmentElevationBinding = requireNotNull(binding)
    /**
     * The view model is read from the binding, so this fails whenever the binding is null.
     */
    override fun getViewModel(): ElevationViewModel = requireNotNull(getBinding().viewModel)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Not attached to the container, because the fragment returns the root itself; setting
        // lifecycleOwner lets bound expressions follow the view lifecycle.
        binding = TrFragmentElevationBinding.inflate(inflater, container, false).apply {
            viewModel = ViewModelProvider(this@ElevationFragment)[ElevationViewModelImpl::class.java]
            lifecycleOwner = viewLifecycleOwner
        }
        return getBinding().root
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Lets saving state go on even when the binding has already been released.
        runCatching {
            getBinding().mapView.onSaveInstanceState(outState)
        }
        super.onSaveInstanceState(outState)
    }

    override fun onLowMemory() {
        super.onLowMemory()
        runCatching {
            getBinding().mapView.onLowMemory()
        }
    }

    override fun onStart() {
        super.onStart()
        // Not wrapped, so this needs the binding to be present.
        getBinding().mapView.onStart()
    }

    override fun onResume() {
        super.onResume()
        getBinding().mapView.onResume()
    }

    override fun onPause() {
        super.onPause()
        getBinding().mapView.onPause()
    }

    override fun onStop() {
        super.onStop()
        getBinding().mapView.onStop()
    }
}
