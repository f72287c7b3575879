/*
 * Handles a filter-screen click by view id. It first shows an interstitial advert if needed. It
 * then either opens a date picker, or pushes the fragment's current inputs into the view model
 * before resetting or applying the filters.
 */
package com.quanoria.android.apps.gps.filter.lib.android.ui.filter

import advert.AdvertHolder
import com.quanoria.android.apps.ads.lib.android.main.showInterstitialAdIfNeeded
import com.quanoria.android.apps.gps.coordinates.R
import datepicker.DatePickerDialog
import fh.r_2
import kotlinx.coroutines.delay
import model.Filter
import store.FilterStore
import kotlin.time.DurationUnit
import kotlin.time.toDuration

class ClickCoroutine(
    private val viewId: Int,
    private val fragment: FilterFragment,
) {
    suspend operator fun invoke() {
        // Throws if AdvertHolder.advertViewer has not been set.
        val advertViewer = requireNotNull(AdvertHolder.advertViewer)
        advertViewer.showInterstitialAdIfNeeded()
        // An id with no matching branch gets only the advert step.
        when (viewId) {
            R.id.dateFrom, R.id.dateTo -> {
                val dateRange: Filter.DateRange? =
                    r_2.W(fragment.viewModel.filters().value.filterIsInstance<Filter.DateRange>())
                // The picker starts at the stored bound; with no DateRange filter or a null bound
                // it starts at today's date.
                val date = if (viewId == R.id.dateFrom) {
                    dateRange?.from
                } else {
                    dateRange?.to
                } ?: FilterFragment.getDefaultDate(
                    fragment
                )
                // These tags must match the ones FilterFragment.setupViews registers result
                // listeners under, or the picked date is never written back.
                val dialogTag = if (viewId == R.id.dateFrom) "FromDateDialog" else "ToDateDialog"
                DatePickerDialog.show(fragment, dialogTag, date)
            }

            R.id.dateResetButton -> {
                // Typed inputs reach the view model before the reset, so values the reset does not
                // touch are kept.
                fragment.viewModel.updateFilterState(fragment.readFilterState())
                // Short pause between pushing the current inputs and resetting.
                delay(1.toDuration(DurationUnit.MILLISECONDS))
                fragment.viewModel.resetDates()
            }

            R.id.filterMenuReset -> {
                fragment.viewModel.updateFilterState(fragment.readFilterState())
                delay(1.toDuration(DurationUnit.MILLISECONDS))
                fragment.viewModel.resetFilters()
            }

            R.id.showResultsButton -> {
                // The inputs are pushed first, so the filter list stored next includes what was
                // typed.
                fragment.viewModel.updateFilterState(fragment.readFilterState())
                FilterStore.current.setFilters(fragment.viewModel.filters().value)
                fragment.activity?.f()?.d()
            }
        }
    }
}
