/*
 * Shows a location preview as a ViewPager2 screen whose PreviewViewModel is fetched from this
 * fragment's view-model store and placed into the data-binding object. createView must run before
 * onViewCreated and getViewModel, because both read viewDB and throw when it is unset, and the
 * view model is reached only through the binding. onViewCreated installs a pager adapter that
 * starts with no items and starts collecting the view model's location flow. It then registers a
 * page-selection callback and selects page 0. onPageSelected launches a task in the fragment's
 * lifecycle scope for each selected index.
 */
package com.quanoria.android.apps.gps.coordinates.ui.preview;

import lambdas.SharedLambda;

import preview.BaseFragment;
import preview.LocationCollectTask;
import preview.PageSelectedTask;
import preview.PreviewCompanion;
import preview.PreviewPagerAdapter;
import preview.PreviewViewModel;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBinderMapperImpl;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.ViewModelStoreOwner;
import androidx.viewpager2.widget.ViewPager2;

import databinding.FragmentPreviewBinding;
import databinding.FragmentPreviewBindingImpl;

import com.quanoria.android.apps.gps.coordinates.R;

import factories.PagerAdapterFactory;

import pagerutil.PageSelectionCallback;

import java.util.List;

import base.FlowCollectTask;
import base.MenuToolbarConfig;
import base.ToolbarConfig;

import coroutines.CoroutineHelpers;

import flows.ReadableFlow;

import refs.BooleanHolder;

import runtime.NullChecks;

import scopes.LifecycleScopes;

import collections.EmptyItems;

import viewmodels.ViewModelGetter;

public final class PreviewFragment extends BaseFragment<PreviewViewModel> {
    public static final int DEFAULT_TAB;
    public PagerAdapterFactory pagerAdapterFactory;
    /**
     * Set once in createView; every later read checks it for null and throws an uninitialized
     * error instead of continuing.
     */
    public FragmentPreviewBinding viewDB;

    static {
        new PreviewCompanion(0);
        DEFAULT_TAB = 0;
    }

    public PreviewFragment() {
    }

    @Override
    public final ToolbarConfig getToolbarConfig() {
        return new MenuToolbarConfig("PreviewView", Integer.valueOf(R.menu.preview_menu), null, 4);
    }
    
    @Override
    public final View createView(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        NullChecks.checkParameter(layoutInflater, "inflater");
        // reads the binding and mapper statics before inflating
        int bindingMarker = FragmentPreviewBinding.INIT_MARKER;
        DataBinderMapperImpl mapper = DataBindingUtil.sMapper;
        // The attach flag is false, so the returned root is not added to viewGroup here; the
        // caller of createView receives it.
        FragmentPreviewBinding binding = (FragmentPreviewBinding) ViewDataBinding.inflateInternal(layoutInflater, R.layout.fragment_preview, viewGroup, false, null);
        NullChecks.checkValue(binding, "inflate(...)");
        // Looks up PreviewViewModelImpl by class, with this fragment acting as the
        // ViewModelStoreOwner.
        PreviewViewModel viewModel = (PreviewViewModel) new ViewModelGetter((ViewModelStoreOwner) this).get(PreviewViewModelImpl.class);
        FragmentPreviewBindingImpl bindingImpl = (FragmentPreviewBindingImpl) binding;
        bindingImpl.mViewModel = viewModel;
        // Sets a dirty bit under the binding's own lock, then notifies and requests a rebind so
        // the layout re-evaluates against the newly assigned view model.
        synchronized (bindingImpl) {
            bindingImpl.mDirtyFlags |= 2L;
        }
        bindingImpl.notifyPropertyChanged(2);
        bindingImpl.requestRebind();

        // Binds updates to the view's lifecycle rather than the fragment's, so bindings follow the
        // view when it is torn down and recreated.
        binding.setLifecycleOwner(getViewLifecycleOwner());
        this.viewDB = binding;
        View view = binding.mRoot;
        NullChecks.checkValue(view, "getRoot(...)");
        return view;
    }

    @Override
    public final void onViewCreated(View view, Bundle bundle) {
        NullChecks.checkParameter(view, "view");
        super.onViewCreated(view, bundle);
        FragmentPreviewBinding binding = this.viewDB;
        if (binding == null) {
            NullChecks.throwUninitialized("viewDB");
            throw null;
        }
        // The adapter starts with an empty item list.
        PreviewPagerAdapter pagerAdapter = new PreviewPagerAdapter(this, EmptyItems.INSTANCE);
        binding.pager.setAdapter(pagerAdapter);

        ReadableFlow locationFlow = getViewModel().getLocationFlow();
        LocationCollectTask collectTask = new LocationCollectTask(this, null);
        NullChecks.checkParameter(locationFlow, "<this>");
        collectFlow(locationFlow, new FlowCollectTask(collectTask, null));
        // viewDB is read and checked again, because the same null guard applies at every read.
        FragmentPreviewBinding pagerBinding = this.viewDB;
        if (pagerBinding == null) {
            NullChecks.throwUninitialized("viewDB");
            throw null;
        }
        ViewPager2 viewPager2 = pagerBinding.pager;
        NullChecks.checkValue(viewPager2, "pager");
        SharedLambda onSelected = new SharedLambda(this, 15);
        // The holder starts at true and is passed by reference, so any change the callback makes
        // to it carries over to later page changes.
        BooleanHolder isFirstSelection = new BooleanHolder();
        isFirstSelection.element = true;
        PageSelectionCallback selectionCallback = new PageSelectionCallback(isFirstSelection, onSelected);
        ((List) viewPager2.mExternalPageChangeCallbacks.mCallbacks).add(selectionCallback);
        // Runs after the callback is added, so the callback is already registered for this jump to
        // page 0, which has no smooth scroll.
        viewPager2.setCurrentItem(0, false);
    }

    @Override
    public final void onPageSelected(int i) {
        // Each selection launches a separate PageSelectedTask that carries index i in the
        // fragment's lifecycle scope.
        CoroutineHelpers.launch(LifecycleScopes.lifecycleScope(this), null, 0, new PageSelectedTask(this, i, null), 3);
    }

    @Override
    public final PreviewViewModel getViewModel() {
        // Before createView this throws the uninitialized error; if the binding holds no view
        // model it throws IllegalArgumentException instead.
        FragmentPreviewBinding binding = this.viewDB;
        if (binding == null) {
            NullChecks.throwUninitialized("viewDB");
            throw null;
        }
        PreviewViewModel viewModel = binding.mViewModel;
        if (viewModel != null) {
            return viewModel;
        }
        throw new IllegalArgumentException("Required value was null.".toString());
    }
}
