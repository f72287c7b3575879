/*
 * Shows photo pages in a pager, with toolbar actions to swap or share a photo. The view model is
 * created in onCreateView and stored in the binding, and getViewModel reads it back from there. It
 * therefore only works while the binding exists. Selecting a page shows an ad and passes the
 * position to the view model. The shared view model's enabled flow switches swiping on and off.
 */
package com.quanoria.android.apps.photo.explorer.lib.android.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope

import advert.Adverts
import analytics.Analytics
import base.BaseFragment
import base.ToolbarConfig
import com.quanoria.android.apps.ads.lib.android.main.showInterstitialAdIfNeeded
import com.quanoria.android.apps.gps.coordinates.R
import databinding.FragmentPreviewBinding
import pager.onPageSelected
import preview.PreviewPagerAdapter
import preview.PreviewViewModel
import preview.PreviewViewModelBase
import preview.SharedViewModel

import kotlinx.coroutines.launch

class PreviewFragment : BaseFragment<PreviewViewModelBase>() {

    /**
     * Null before onCreateView and after clearBinding; reading binding then throws
     * IllegalArgumentException.
     */
    var _binding: FragmentPreviewBinding? = null

    val binding
        get() = requireNotNull(_binding)

    private val sharedViewModel: SharedViewModel by viewModels()

    /**
     * Throws if the binding or its viewModel is unset, so call only while the view exists.
     */
    override fun getViewModel(): PreviewViewModelBase = requireNotNull(binding.viewModel)

    override fun clearBinding() {
        _binding = null
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentPreviewBinding.inflate(inflater, container, false).apply {
            // Scoped to this fragment, so the same PreviewViewModel instance is returned across
            // view recreations.
            viewModel = ViewModelProvider(this@PreviewFragment)[PreviewViewModel::class.java]
            // Ties binding observers to the view lifecycle, so they stop when the view is
            // destroyed even if the fragment lives on.
            lifecycleOwner = this@PreviewFragment.viewLifecycleOwner
        }
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.overlay.setOnClickListener(this)

        // Passes the pages list as it is now; later emissions of pages are not given to this
        // adapter.
        binding.pager.adapter = PreviewPagerAdapter(this, getViewModel().pages.value)

        binding.pager.registerOnPageChangeCallback(onPageSelected { position ->
            requireNotNull(Adverts.viewer).showAd(null, null) {}
            getViewModel().onPageSelected(position)
        })
        // Jumps without animation to the page kept in the view model, for example after the view
        // is recreated.
        binding.pager.setCurrentItem(getViewModel().currentPage.value, false)

        this.collectWhenStarted(sharedViewModel.enabled) {
            binding.pager.isUserInputEnabled = it
        }
    }


    override val toolbarConfig: ToolbarConfig
        get() = ToolbarConfig.WithMenu("PhotoExplorerView", R.menu.preview_menu)

    override fun onClick(itemId: Int) {
        // Runs in the view's lifecycle scope, so it is cancelled if the view is destroyed; the ad
        // call runs before the menu action.
        viewLifecycleOwner.lifecycleScope.launch {
            requireNotNull(Adverts.viewer).showInterstitialAdIfNeeded()

            // Other item ids only trigger the interstitial check.
            if (itemId == R.id.swapPhoto) {
                Analytics.trackEvent(Analytics.Tracker.FIREBASE, "SwapPhotoModeClick")
                getViewModel().swapPhoto()
            } else if (itemId == R.id.previewMenuShare) {
                Analytics.trackEvent(Analytics.Tracker.FIREBASE, "ShareImageClick")
                getViewModel().sharePhoto()
            }
        }
    }
}
