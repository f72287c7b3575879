/*
 * Shows the filter form and turns it into filter requests. onCreateView inflates the data-binding
 * layout and attaches a FilterViewModelImpl; onViewCreated wires the buttons, the unit-labelled
 * fields, filter-state collection and the date dialog results; P reads the form back into
 * FilterParams for the view model. Every binding access is null-checked and throws after
 * x_2.A0("viewDB"), so these methods must run after onCreateView has stored the binding. Text is
 * passed on unparsed, and FilterViewModelImpl does the parsing and unit conversion.
 */
package com.quanoria.android.apps.gps.coordinates.ui.filter;

import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBinderMapperImpl;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.i1_2;

import bindings.FragmentFilterBinding;
import bindings.FragmentFilterBindingImpl;

import com.quanoria.android.apps.gps.coordinates.R;

import adverts.AdvertViewer;

import advertsupport.AdvertActions;

import dd.i_2;

import j$.time.Instant;
import j$.time.LocalDate;
import j$.time.ZoneId;

import screen.MenuConfig;
import screen.StandardMenuConfig;

import td.x_2;

import companions.FragmentCompanion;

import filterui.AdvertDoneAction;
import filterui.DateResultHandler;
import filterui.FilterFragmentBase;
import filterui.FilterStateCollector;
import filterui.FilterViewModel;

import filterparams.FilterParams;

import fragmentresults.FragmentResults;

import resultadapters.ResultCallbackAdapter;

import storage.LocalStorage;
import storage.LocalStorageImpl;

import xe.j_2;
import xe.l_2;
import xe.n_2;
import xe.p_2;

public final class FilterFragment extends FilterFragmentBase<FilterViewModel> {
    /**
     * Null until onCreateView; every read checks it first.
     */
    public FragmentFilterBinding binding;
    /**
     * Not assigned in this class; onViewCreated needs it set beforehand, and throws after x_2.A0
     * otherwise.
     */
    public LocalStorage localStorage;
    /**
     * Likewise not assigned here; showAdvert throws after x_2.A0 if it is still null.
     */
    public AdvertViewer advertViewer;
    public static final FragmentCompanion DEFAULT_SPEC = new FragmentCompanion(29, 0);

    /**
     * Builds today's date for the system default zone: an instant from dd.i_2.q is wrapped in
     * xe.j_2, converted by cc.g_2.y with the default zone, and only the local date part is kept in
     * xe.l_2.
     */
    public static final l_2 currentDate(FilterFragment fragment) {
        Instant instant = i_2.q("systemUTC().instant()");
        j_2 now = new j_2(instant);
        ZoneId zoneId = ZoneId.systemDefault();
        x_2.m(zoneId, "systemDefault()");
        n_2 dateTime = cc.g_2.y(now, p_2.b(zoneId));
        LocalDate date = dateTime.U.toLocalDate();
        x_2.m(date, "value.toLocalDate()");
        return new l_2(date);
    }

    @Override
    public FilterViewModel getViewModel() {
        FragmentFilterBinding viewBinding = this.binding;
        if (viewBinding != null) {
            FilterViewModel viewModel = viewBinding.viewModel;
            if (viewModel == null) {
                throw new IllegalArgumentException("Required value was null.".toString());
            }
            return viewModel;
        }
        x_2.A0("viewDB");
        throw null;
    }

    @Override
    public MenuConfig getMenuConfig() {
        return new StandardMenuConfig("FilterView", Integer.valueOf(R.menu.filter_menu), null, 4);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        x_2.n(inflater, "inflater");
        int bindingId = FragmentFilterBinding.BINDING_ID;
        DataBinderMapperImpl dataBinderMapperImpl = DataBindingUtil.a;
        FragmentFilterBinding viewBinding = (FragmentFilterBinding) ViewDataBinding.s0(inflater, R.layout.fragment_filter, container, false, null);
        x_2.m(viewBinding, "inflate(...)");
        FragmentFilterBindingImpl bindingImpl = (FragmentFilterBindingImpl) viewBinding;
        bindingImpl.viewModel = (FilterViewModel) new k.c_2((i1_2) this).k(FilterViewModelImpl.class);
        synchronized (bindingImpl) {
            bindingImpl.dirtyFlags |= 2;
        }
        bindingImpl.I(2);
        bindingImpl.x0();
        viewBinding.z0(x());
        this.binding = viewBinding;
        View rootView = viewBinding.r;
        x_2.m(rootView, "getRoot(...)");
        return rootView;
    }

    @Override
    public final void P() {
        w0 = true;
        getViewModel().applyFilters(collectFilters());
    }

    @Override
    public void onViewCreated(Bundle savedInstanceState) {
        FragmentFilterBinding viewBinding = this.binding;
        if (viewBinding == null) {
            x_2.A0("viewDB");
            throw null;
        }
        viewBinding.applyButton.setOnClickListener(this);
        FragmentFilterBinding viewBinding2 = this.binding;
        if (viewBinding2 == null) {
            x_2.A0("viewDB");
            throw null;
        }
        viewBinding2.clearButton.setOnClickListener(this);
        FragmentFilterBinding viewBinding3 = this.binding;
        if (viewBinding3 == null) {
            x_2.A0("viewDB");
            throw null;
        }
        viewBinding3.toDateButton.setOnClickListener(this);
        FragmentFilterBinding viewBinding4 = this.binding;
        if (viewBinding4 == null) {
            x_2.A0("viewDB");
            throw null;
        }
        viewBinding4.fromDateButton.setOnClickListener(this);
        FragmentFilterBinding viewBinding5 = this.binding;
        if (viewBinding5 == null) {
            x_2.A0("viewDB");
            throw null;
        }
        // Each label is the resource text followed by the stored unit's symbol in parentheses; it
        // is set once here, so it shows the unit in force when the view was created.
        StringBuilder sb = new StringBuilder();
        sb.append(z8.a_2.U(R.string.altitude, this));
        LocalStorage storage = this.localStorage;
        if (storage == null) {
            x_2.A0("localStorage");
            throw null;
        }
        sb.append(" (" + ((LocalStorageImpl) storage).getAltitudeUnit().getSymbol() + ")");
        viewBinding5.altitudeLabel.setText(sb.toString());
        FragmentFilterBinding viewBinding6 = this.binding;
        if (viewBinding6 == null) {
            x_2.A0("viewDB");
            throw null;
        }
        StringBuilder sb2 = new StringBuilder();
        sb2.append(z8.a_2.U(R.string.distance, this));
        LocalStorage storage2 = this.localStorage;
        if (storage2 == null) {
            x_2.A0("localStorage");
            throw null;
        }
        sb2.append(" (" + ((LocalStorageImpl) storage2).getDistanceUnit().getSymbol() + ")");
        viewBinding6.distanceLabel.setText(sb2.toString());
        // Filter state is collected with FilterStateCollector; the two date dialogs report under
        // the keys FromDateDialog and ToDateDialog, each to a DateResultHandler told apart by its
        // second argument, 0 or 1.
        launchCollect(getViewModel().getFilterState(), new FilterStateCollector(this, null));
        DateResultHandler fromDateHandler = new DateResultHandler(this, 0);
        FragmentResults.listen(this, "FromDateDialog", new ResultCallbackAdapter(8, fromDateHandler));
        DateResultHandler toDateHandler = new DateResultHandler(this, 1);
        FragmentResults.listen(this, "ToDateDialog", new ResultCallbackAdapter(8, toDateHandler));
    }

    @Override
    public void showAdvert(int itemId) {
        AdvertViewer viewer = this.advertViewer;
        if (viewer == null) {
            x_2.A0("advertViewer");
            throw null;
        }
        AdvertActions.showThen(viewer, new AdvertDoneAction(itemId, this, 0));
    }

    /**
     * Copies raw field text into FilterParams in the order altitude bounds, distance bounds,
     * dates, name, favorites, with nothing parsed or validated here. Only nameInput's text is
     * null-checked, giving an empty name when it is null. Dates are the buttons' displayed text,
     * so FilterInputs.parseDate in the view model must accept that text.
     */
    public final FilterParams collectFilters() {
        FragmentFilterBinding viewBinding = this.binding;
        if (viewBinding == null) {
            x_2.A0("viewDB");
            throw null;
        }
        String minAltitude = String.valueOf(viewBinding.minAltitudeInput.getText());
        FragmentFilterBinding viewBinding2 = this.binding;
        if (viewBinding2 == null) {
            x_2.A0("viewDB");
            throw null;
        }
        String maxAltitude = String.valueOf(viewBinding2.maxAltitudeInput.getText());
        FragmentFilterBinding viewBinding3 = this.binding;
        if (viewBinding3 == null) {
            x_2.A0("viewDB");
            throw null;
        }
        String fromDate = viewBinding3.fromDateButton.getText().toString();
        FragmentFilterBinding viewBinding4 = this.binding;
        if (viewBinding4 == null) {
            x_2.A0("viewDB");
            throw null;
        }
        String toDate = viewBinding4.toDateButton.getText().toString();
        FragmentFilterBinding viewBinding5 = this.binding;
        if (viewBinding5 == null) {
            x_2.A0("viewDB");
            throw null;
        }
        Editable text = viewBinding5.nameInput.getText();
        String nameText = text != null ? text.toString() : null;
        if (nameText == null) {
            nameText = "";
        }
        String name = nameText;
        FragmentFilterBinding viewBinding6 = this.binding;
        if (viewBinding6 == null) {
            x_2.A0("viewDB");
            throw null;
        }
        String minDistance = String.valueOf(viewBinding6.minDistanceInput.getText());
        FragmentFilterBinding viewBinding7 = this.binding;
        if (viewBinding7 == null) {
            x_2.A0("viewDB");
            throw null;
        }
        String maxDistance = String.valueOf(viewBinding7.maxDistanceInput.getText());
        FragmentFilterBinding viewBinding8 = this.binding;
        if (viewBinding8 == null) {
            x_2.A0("viewDB");
            throw null;
        }
        return new FilterParams(minAltitude, maxAltitude, minDistance, maxDistance, fromDate, toDate, name, viewBinding8.favoritesCheck.isChecked(), ud.p_2.U);
    }
}
