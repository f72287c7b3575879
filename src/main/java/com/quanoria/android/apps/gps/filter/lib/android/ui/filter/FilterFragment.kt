/*
 * Hosts the filter form. It inflates a data-bound layout with a FilterViewModelImpl, fills the
 * inputs from the view model's filter state, and hands clicks to ClickCoroutine. Input values flow
 * back to the view model only through readFilterState, which runs on resume and before each reset
 * or apply. Date fields are filled from picker results, keyed by the two tags ClickCoroutine uses.
 * The binding exists only between onCreateView and releaseBinding.
 */
package com.quanoria.android.apps.gps.filter.lib.android.ui.filter

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import base.BaseFragment
import base.ScreenConfig
import com.quanoria.android.apps.gps.coordinates.R
import databinding.GpsFilterFragmentFilterBinding
import datepicker.DateResultListener
import dialog.ResultDialog
import extensions.resourceString
import fh.v_2
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import model.FilterState
import viewmodel.FilterViewModel
import viewmodel.FilterViewModelImpl

class FilterFragment :
    BaseFragment<FilterViewModel>() {

    companion object {
        internal const val DEFAULT_ID = 0

        /**
         * Returns today's date in the device's default time zone; ClickCoroutine falls back to it
         * when no date bound is set.
         */
        internal fun getDefaultDate(fragment: FilterFragment): LocalDate =
            Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date
    }

    private var _binding: GpsFilterFragmentFilterBinding? = null

    /**
     * Throws when read before onCreateView or after releaseBinding.
     */
    private val binding: GpsFilterFragmentFilterBinding
        get() = requireNotNull(_binding)

    /**
     * Read through the binding, so it has the same lifetime as the binding and throws outside it.
     */
    override val viewModel: FilterViewModel
        get() = requireNotNull(binding.viewModel)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        _binding = GpsFilterFragmentFilterBinding.inflate(inflater, container, false).apply {
            // A provider scoped to this fragment returns the same view model instance when the
            // fragment is recreated.
            viewModel = ViewModelProvider(this@FilterFragment)[FilterViewModelImpl::class.java]

            // Lets bindings in the layout follow the view's lifecycle rather than the fragment's.
            lifecycleOwner = viewLifecycleOwner
        }
        return binding.root
    }

    override fun releaseBinding() {
        _binding = null
    }

    override fun onResume() {
        super.onResume()
        // Whatever the inputs show at resume is pushed back into the view model.
        viewModel.updateFilterState(readFilterState())
    }

    override fun getMenuConfig(): ScreenConfig = ScreenConfig.WithMenu(
        "GpsFilterView", R.menu.filter_menu, 4
    )

    override fun onClick(id: Int) {
        // Each click starts its own coroutine, which is cancelled when the fragment's lifecycle is
        // destroyed.
        lifecycleScope.launch {
            ClickCoroutine(id, this@FilterFragment).invoke()
        }
    }

    override fun setupViews(savedInstanceState: Bundle?) {
        // These four views route to onClick with the fragment as their listener.
        binding.showResultsButton.setOnClickListener(this)
        binding.dateResetButton.setOnClickListener(this)
        binding.dateTo.setOnClickListener(this)
        binding.dateFrom.setOnClickListener(this)

        // The label is the resource text followed by the unit symbol in parentheses. The unit is
        // read once at setup, so a later unit change does not update the label.
        binding.altitudeLabel.text =
            (resourceString(R.string.altitude, this) + " (" + (viewModel.altitudeUnit().value.symbol()) + ")")
        binding.distanceLabel.text =
            (resourceString(R.string.distance, this) + " (" + (viewModel.distanceUnit().value.symbol()) + ")")
        // Each state emission overwrites every input, so typed text that was not pushed through
        // updateFilterState is replaced.
        observe(viewModel.filterState()) { state ->
            binding.altitudeFrom.setText(state.altitudeFrom)
            binding.altitudeTo.setText(state.altitudeTo)
            binding.distanceFrom.setText(state.distanceFrom)
            binding.distanceTo.setText(state.distanceTo)
            binding.dateFrom.setText(state.dateFrom)
            binding.dateTo.setText(state.dateTo)
            binding.addressInput.setText(state.addressText)
            binding.ignoreTierCheckBox.isChecked = state.isIgnoreTier
            binding.onlyMineCheckBox.isChecked = state.isOnlyMine
        }
        // The picked date is written as ISO text, for example 2024-03-05. The view model sees it
        // only when readFilterState is next called.
        ResultDialog.setResultListener(this, "FromDateDialog", DateResultListener { date: LocalDate ->
            binding.dateFrom.text = date.toString()
        })
        ResultDialog.setResultListener(this, "ToDateDialog", DateResultListener { date: LocalDate ->
            binding.dateTo.text = date.toString()
        })
    }

    /**
     * Reads the current filter inputs.
     *
     * @return FilterState
     */
    internal fun readFilterState() = FilterState(
        binding.altitudeFrom.text.toString(),
        binding.altitudeTo.text.toString(),
        binding.distanceFrom.text.toString(),
        binding.distanceTo.text.toString(),
        binding.dateFrom.text.toString(),
        binding.dateTo.text.toString(),
        binding.addressInput.text?.toString() ?: "",
        binding.ignoreTierCheckBox.isChecked,
        binding.onlyMineCheckBox.isChecked,
        v_2.a
    )
}
