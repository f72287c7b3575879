/*
 * Holds the active filter set in a flow seeded from the saved-state entry "filters", and derives
 * filterState from it with FilterStateMapper in the view model's scope. applyFilters, clearFilters
 * and removeDateFilter each compute a new set and loop until flow.k accepts it against the value
 * read at the start of that pass; only then do they write the new set back under "filters", so the
 * flow is updated before the saved state.
 */
package com.quanoria.android.apps.gps.coordinates.ui.filter;

import flowmappers.FilterStateMapper;

import androidx.lifecycle.w0_2;

import b9.h_2;

import model.AltitudeFilter;
import model.DateFilter;
import model.DistanceFilter;
import model.FavoritesFilter;
import model.NameFilter;

import java.util.ArrayList;
import java.util.Set;

import formatting.ValueConverter;

import geo.LengthUnit;

import oe.w_2;

import storage.LocalStorage;
import storage.LocalStorageImpl;

import re.l0_2;
import re.n0_2;
import re.v_2;
import re.x_2;

import ud.l_2;
import ud.p_2;

import vd.i_2;

import filterparams.FilterParams;

import filterui.FilterViewModel;

import filterutil.FilterInputs;

public final class FilterViewModelImpl extends FilterViewModel {
    public final w0_2 stateHandle;
    public final ValueConverter converter;
    public final n0_2 filtersFlow;
    public final x_2 filterState;

    /**
     * The saved state must already hold "filters"; a missing entry throws
     * IllegalArgumentException, so whoever creates this view model has to supply it.
     */
    public FilterViewModelImpl(w0_2 stateHandle, ValueConverter converter) {
        td.x_2.n(stateHandle, "stateHandle");
        this.stateHandle = stateHandle;
        this.converter = converter;
        Object stored = stateHandle.b("filters");
        if (stored == null) {
            throw new IllegalArgumentException("Required value was null.".toString());
        }
        this.filtersFlow = h_2.a(l_2.O((Iterable) stored));
        this.filterState = z8.a_2.I(this.filtersFlow, z8.a_2.x(this), new FilterStateMapper(this, 13));
    }

    @Override
    public final l0_2 getFilterState() {
        return this.filterState;
    }

    @Override
    public final v_2 getMutableFilters() {
        return this.filtersFlow;
    }

    /**
     * The new set is built only from params; the current value is read just to pass to flow.k, so
     * any filter the form cannot express is dropped.
     */
    @Override
    public final void applyFilters(FilterParams params) {
        Double d;
        Double d2;
        Double d3;
        Double d4;
        n0_2 flow = this.filtersFlow;
        while (true) {
            Object value = flow.getValue();
            Set set = (Set) value;
            ValueConverter converter = this.converter;
            converter.getClass();
            // Each bound goes through me.h_2.m0; when that yields null the bound stays null,
            // otherwise it is passed to the stored unit's convert with LengthUnit.Meter. If the
            // minimum parses and the maximum does not, the range becomes the converted minimum
            // paired with null.
            Double altMin = me.h_2.m0(params.minAltitude);
            LocalStorage storage = converter.localStorage;
            if (altMin != null) {
                d = Double.valueOf(((LocalStorageImpl) storage).getAltitudeUnit().convert(altMin.doubleValue(), LengthUnit.Meter));
            } else {
                d = null;
            }
            Double altMax = me.h_2.m0(params.maxAltitude);
            if (altMax != null) {
                d2 = Double.valueOf(((LocalStorageImpl) storage).getAltitudeUnit().convert(altMax.doubleValue(), LengthUnit.Meter));
            } else {
                d2 = null;
            }
            td.h_2 altitudeRange = new td.h_2(d, d2);
            Double distMin = me.h_2.m0(params.minDistance);
            if (distMin != null) {
                d3 = Double.valueOf(((LocalStorageImpl) storage).getDistanceUnit().convert(distMin.doubleValue(), LengthUnit.Meter));
            } else {
                d3 = null;
            }
            Double distMax = me.h_2.m0(params.maxDistance);
            if (distMax != null) {
                d4 = Double.valueOf(((LocalStorageImpl) storage).getDistanceUnit().convert(distMax.doubleValue(), LengthUnit.Meter));
            } else {
                d4 = null;
            }
            td.h_2 distanceRange = new td.h_2(d3, d4);
            // Name and dates are parsed through FilterInputs; favorites becomes TRUE only when
            // checked and otherwise stays null.
            String query = FilterInputs.parseQuery(params.name);
            Boolean bool = null;
            xe.l_2 fromDate = FilterInputs.parseDate(params.fromDate);
            xe.l_2 toDate = FilterInputs.parseDate(params.toDate);
            if (params.favoritesOnly) {
                bool = Boolean.TRUE;
            }
            td.h_2 dateRange = new td.h_2(fromDate, toDate);
            i_2 builder = new i_2();
            // A range filter is added only when FilterInputs.hasBounds accepts its pair; filters
            // go in the order altitude, distance, name, favorites, date.
            if (FilterInputs.hasBounds(altitudeRange)) {
                builder.add(new AltitudeFilter(altitudeRange));
            }
            if (FilterInputs.hasBounds(distanceRange)) {
                builder.add(new DistanceFilter(distanceRange));
            }
            if (query != null) {
                builder.add(new NameFilter(query));
            }
            if (td.x_2.e(bool, Boolean.TRUE)) {
                builder.add(FavoritesFilter.INSTANCE);
            }
            if (FilterInputs.hasBounds(dateRange)) {
                builder.add(new DateFilter(dateRange));
            }
            i_2 filters = w_2.f(builder);
            // Only when flow.k returns true is the set saved; otherwise the loop reads the value
            // again and rebuilds everything, reparsing params.
            if (flow.k(value, filters)) {
                this.stateHandle.c(l_2.L(filters), "filters");
                return;
            }
        }
    }

    @Override
    public final void clearFilters() {
        n0_2 flow = this.filtersFlow;
        p_2 empty = p_2.U;
        while (true) {
            Object current = flow.getValue();
            if (flow.k(current, empty)) {
                this.stateHandle.c(l_2.L(empty), "filters");
                return;
            }
        }
    }

    @Override
    public final void removeDateFilter() {
        n0_2 flow = this.filtersFlow;
        while (true) {
            Object value = flow.getValue();
            Iterable iterable = (Set) value;
            ArrayList arrayList = new ArrayList();
            for (Object obj : iterable) {
                if (!(obj instanceof DateFilter)) {
                    arrayList.add(obj);
                }
            }
            Set remaining = l_2.O(arrayList);
            if (flow.k(value, remaining)) {
                this.stateHandle.c(l_2.L(remaining), "filters");
                return;
            }
        }
    }
}
