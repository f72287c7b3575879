/*
 * Shows the user's saved locations as a swipe-to-refresh list and wires the screen's buttons and
 * menu actions to the view model. State flows one way: view model streams are observed to update
 * the list, the refresh spinner, the filter label and the photo dialog. User actions and results
 * come back through routing callbacks, the photo dialog manager and the import launcher, and each
 * is forwarded to a view model method. The binding, and the view model read through it, exist only
 * between onCreateView and releaseBinding.
 */
package com.quanoria.android.apps.gps.coordinates.ui.saved

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.l_2
import ads.AdsConfig
import advert.AdvertHolder
import analytics.FirebaseManager
import com.quanoria.android.apps.ads.lib.android.main.showInterstitialAdIfNeeded
import com.quanoria.android.apps.gps.coordinates.R
import databinding.FragmentSavedBinding
import extensions.resourceString
import extensions.showMessage
import intents.IntentGenerator
import javax.inject.Inject
import kotlinx.coroutines.launch
import navigation.SavedRouting
import o.b_2
import photo.PhotoDialogManager
import refresh.RefreshListener
import results.ImportResultCallback
import savedscreen.BaseFragment
import savedscreen.SavedRecycleViewAdapter
import savedscreen.SavedViewModel
import savedscreen.showSavedItem
import storage.FileManager
import storage.LocalStorage
import toolbar.ToolbarConfig

class SavedFragment : BaseFragment<SavedViewModel>() {

    @Inject
    lateinit var routing: SavedRouting

    @Inject
    lateinit var adsConfig: AdsConfig

    @Inject
    lateinit var fileManager: FileManager

    @Inject
    lateinit var savedRecycleViewAdapter: SavedRecycleViewAdapter

    @Inject
    lateinit var photoDialogManager: PhotoDialogManager

    @Inject
    lateinit var localStorage: LocalStorage

    @Inject
    lateinit var intentGenerator: IntentGenerator

    /**
     * Registered at construction, because activity-result launchers must be registered before the
     * fragment is started; the callback receives this fragment to hand the picked file back.
     */
    private val importFileLauncher = registerForActivityResult(
        b_2(),
        ImportResultCallback(this)
    )

    private var _binding: FragmentSavedBinding? = null
    /**
     * Throws IllegalArgumentException if read before onCreateView or after releaseBinding, so any
     * use outside the view's lifetime fails fast.
     */
    private val binding get() = requireNotNull(_binding)

    /**
     * Reads the instance stored on the binding, so it carries the same lifetime limit as binding.
     */
    override val viewModel: SavedViewModel
        get() = requireNotNull(binding.viewModel)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = FragmentSavedBinding.inflate(inflater, container, false).apply {
        // Scoped to this fragment, so the same SavedViewModelImpl instance is returned after a
        // configuration change and list state survives view recreation.
        viewModel = ViewModelProvider(this@SavedFragment).get(SavedViewModelImpl::class.java)
        lifecycleOwner = viewLifecycleOwner
    }.also {
        _binding = it
    }.root


    override fun setupViews(savedInstanceState: Bundle?) {

        binding.addButton.setOnClickListener(this@SavedFragment)
        binding.refreshSwipe.setOnRefreshListener(RefreshListener(this@SavedFragment))
        // Copies the current refreshing state at once so the spinner matches before the observer
        // below delivers its first update.
        binding.refreshSwipe.isRefreshing = viewModel.isRefreshing().value
        observe(viewModel.isRefreshing()) { isRefreshing ->
            binding.refreshSwipe.isRefreshing = isRefreshing
        }
        with(binding.recyclerView) {
            // Inside apply, setHasFixedSize, layoutManager and addItemDecoration resolve to the
            // RecyclerView receiver from with, since the adapter has no such members.
            val recyclerAdapter = savedRecycleViewAdapter.apply {
                setHasFixedSize(false)
                layoutManager = LinearLayoutManager(context)
                addItemDecoration(l_2(context))
            }
            adapter = recyclerAdapter
            // Opening an item runs in a coroutine tied to the view lifecycle, so it is cancelled
            // if the view is destroyed first.
            recyclerAdapter.onItemClick = { view, savedListElement ->

                viewLifecycleOwner.lifecycleScope.launch {
                    showSavedItem(savedListElement, this@SavedFragment, view)
                }
            }

            observe(viewModel.locations()) {
                // A null list is shown as empty rather than skipped, clearing stale rows.
                recyclerAdapter.submitList(it.orEmpty())
            }

            routing.apply {
                onAddClick {
                    viewModel.onNewLocation()
                }
                onItemSelected {
                    viewModel.onLocationClicked(it)
                }
                onLocationPicked { location, params ->
                    viewModel.onLocationSelected(location, params)
                }
            }

            // Both photo outcomes lead back to the view model: a loaded photo is stored with its
            // timestamp and location, and skipping still saves the location with its parameters.
            photoDialogManager.apply {
                setCallbacks(
                    onPhotoLoaded = { image ->
                        viewModel.onPhotoResult(
                            image.photo.file,
                            image.photo.timestamp,
                            image.locationData
                        )

                    },
                    onSkipped = { location, params ->
                        viewModel.onLocationSelected(location, params)
                    }
                )
            }

            routing.apply {
                onPhotoAdded { result, location ->
                    viewModel.onPhotoResult(result.file, result.timestamp, location)
                }
            }

            observe(viewModel.processedImages()) {
                photoDialogManager.show(it)
            }

            routing.onReorder { locationDataList, index ->
                viewModel.onReorder(index, locationDataList)
            }


        }

        // An empty import result only shows a message; a non-empty one is passed to routing for
        // the next step.
        observe(viewModel.importedLocations()) { groups ->
            if (groups.isEmpty()) {
                showMessage(resourceString(R.string.noLocationsToImport))
            } else {
                routing.onImport(groups)
            }
        }

        routing.onLocationsSelected { locations ->
            viewModel.onSavedLocationsChanged(locations)
        }
        routing.onSortTypeChosen { type ->
            viewModel.onSortTypeChanged(type)
        }

        observe(viewModel.appliedFilters()) {
            // With 3 filters applied the label becomes appliedNFilters formatted with 3; if the
            // fragment is detached, context is null and the text is set to null.
            binding.filtersButton.text = context?.getString(R.string.appliedNFilters, it.size)
        }
    }

    override fun releaseBinding() {
        _binding = null
    }

    override val toolbarConfig: ToolbarConfig
        get() = ToolbarConfig.Builder(
            key = "SavedView",
            toolbarMenu = R.menu.saved_menu
        )

    override fun onMenuItemSelected(menuItemId: Int) {

        // Each action waits until a possible interstitial ad is done; requireNotNull throws
        // IllegalArgumentException when no viewer is set, and the selected action then does not
        // run.
        viewLifecycleOwner.lifecycleScope.launch {
            // An interstitial ad may be shown before the selected action runs.
            requireNotNull(AdvertHolder.viewer).showInterstitialAdIfNeeded()
            when (menuItemId) {
                R.id.numberOfFiltersReset -> {
                    FirebaseManager.logEvent(FirebaseManager.EventType.ACTION, "SavedClearFiltersClick")
                    viewModel.clearFilters()
                }
                R.id.savedMenuRemoveAll -> {
                    FirebaseManager.logEvent(FirebaseManager.EventType.ACTION, "SavedRemoveAllClick")
                    routing.removeAll()
                }
                R.id.savedMenuExportKml -> {
                    FirebaseManager.logEvent(FirebaseManager.EventType.ACTION, "ExportAllDataClick")
                    // Export runs only once exportData invokes the callback, and only if
                    // exportable locations currently hold a non-null value.
                    viewModel.exportData {
                        viewModel.exportableLocations().value?.also { locations ->
                            routing.exportKml(locations)
                        }
                    }
                }

                R.id.savedMenuImportKml -> {
                    FirebaseManager.logEvent(FirebaseManager.EventType.ACTION, "ImportDataClick")
                    // Any exception thrown while starting the file picker is caught and discarded,
                    // so the menu action ends with no message.
                    runCatching {
                        // The single MIME pattern lets the picker offer every file type.
                        importFileLauncher.launch(arrayOf("*/*"))
                    }
                }

                R.id.savedMenuSort -> {
                    FirebaseManager.logEvent(FirebaseManager.EventType.ACTION, "OpenSortDataClick")
                    routing.showSortDialog()
                }
                R.id.savedMenuFilter -> {
                    FirebaseManager.logEvent(FirebaseManager.EventType.ACTION, "SavedOpenFilters")
                    routing.showFilters()
                }
            }
        }
    }

    companion object {
        private const val DEFAULT_INDEX = 0
    }
}
