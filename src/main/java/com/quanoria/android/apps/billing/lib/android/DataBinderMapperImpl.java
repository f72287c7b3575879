/*
 * Maps a layout resource id and its inflated root view to the generated binding for one of four
 * billing layouts, and names the AndroidX base adapters mapper as its one dependency. The static
 * layoutIdMap turns each R.layout id into a local constant that b() switches on, after checking
 * that the root view's tag names that same layout. For billing_layout, b() casts the child views
 * from the array ViewDataBinding.h returns, builds the binding, stores it on the root view and
 * calls k() on it; the other three layouts are built from the view alone. c() takes view arrays
 * but builds no binding.
 */
package com.quanoria.android.apps.billing.lib.android;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Space;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.databinding.DataBinderMapper;
import androidx.databinding.ViewDataBinding;
import androidx.fragment.app.FragmentContainerView;

import billing.BillingFeatureDataItemBinding;
import billing.BillingFeatureHeaderItemBinding;
import billing.BillingFeatureLayoutBinding;
import billing.BillingLayoutBinding;

import com.quanoria.android.apps.gps.coordinates.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textview.MaterialTextView;

import java.util.ArrayList;
import java.util.List;

import util.Strings;

public class DataBinderMapperImpl extends DataBinderMapper {
    /**
     * Local ids start at 1 because SparseIntArray.get returns 0 for an absent key, and b() and c()
     * treat 0 as an unmapped layout.
     */
    private static final int LAYOUT_BILLINGFEATUREDATAITEM = 1;

    private static final int LAYOUT_BILLINGFEATUREHEADERITEM = 2;

    private static final int LAYOUT_BILLINGFEATURELAYOUT = 3;

    private static final int LAYOUT_BILLINGLAYOUT = 4;

    public static final SparseIntArray layoutIdMap = new SparseIntArray(4);

    static {
        // For example R.layout.billing_layout maps to 4, which selects the LAYOUT_BILLINGLAYOUT
        // case in b().
        layoutIdMap.put(com.quanoria.android.apps.gps.coordinates.R.layout.billing_feature_data_item, LAYOUT_BILLINGFEATUREDATAITEM);
        layoutIdMap.put(com.quanoria.android.apps.gps.coordinates.R.layout.billing_feature_header_item, LAYOUT_BILLINGFEATUREHEADERITEM);
        layoutIdMap.put(com.quanoria.android.apps.gps.coordinates.R.layout.billing_feature_layout, LAYOUT_BILLINGFEATURELAYOUT);
        layoutIdMap.put(com.quanoria.android.apps.gps.coordinates.R.layout.billing_layout, LAYOUT_BILLINGLAYOUT);
    }

    /**
     * Returns a new list on each call, holding only the base adapters mapper.
     */
    @Override
    public final List<DataBinderMapper> a() {
        ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
        result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        return result;
    }

    /**
     * Returns null for ids absent from layoutIdMap. For a mapped id, a view without a tag throws
     * RuntimeException, and a tag other than the exact "layout/<name>_0" string throws
     * IllegalArgumentException.
     */
    @Override
    public final ViewDataBinding b(int layoutId, View view) {
        int localizedLayoutId = layoutIdMap.get(layoutId);
        if (localizedLayoutId > 0) {
            // This is the plain tag; for billing_layout the binding is later stored under the
            // R.id.dataBinding key, which does not replace it.
            final Object tag = view.getTag();
            if (tag == null) {
                throw new RuntimeException("view must have a tag");
            }
            // Every value in layoutIdMap has a case, so each mapped id ends in a return or a
            // throw.
            switch (localizedLayoutId) {
                case LAYOUT_BILLINGFEATUREDATAITEM: {
                    if ("layout/billing_feature_data_item_0".equals(tag)) {
                        return new BillingFeatureDataItemBinding(view);
                    }
                    throw new IllegalArgumentException(Strings.withPrefix(tag, "The tag for billing_feature_data_item is invalid. Received: "));
                }
                case LAYOUT_BILLINGFEATUREHEADERITEM: {
                    if ("layout/billing_feature_header_item_0".equals(tag)) {
                        return new BillingFeatureHeaderItemBinding(view);
                    }
                    throw new IllegalArgumentException(Strings.withPrefix(tag, "The tag for billing_feature_header_item is invalid. Received: "));
                }
                case LAYOUT_BILLINGFEATURELAYOUT: {
                    if ("layout/billing_feature_layout_0".equals(tag)) {
                        return new BillingFeatureLayoutBinding(view);
                    }
                    throw new IllegalArgumentException(Strings.withPrefix(tag, "The tag for billing_feature_layout is invalid. Received: "));
                }
                case LAYOUT_BILLINGLAYOUT: {
                    if ("layout/billing_layout_0".equals(tag)) {
                        // The count 23 is one past the highest index read below (22); each cast
                        // throws ClassCastException if the view at that index has another type.
                        Object[] bindings = ViewDataBinding.h(view, 23, BillingLayoutBinding.viewsWithIds);
                        ConstraintLayout layout3 = (ConstraintLayout) bindings[3];
                        Space space14 = (Space) bindings[14];
                        MaterialTextView text4 = (MaterialTextView) bindings[4];
                        MaterialTextView text5 = (MaterialTextView) bindings[5];
                        MaterialTextView text15 = (MaterialTextView) bindings[15];
                        MaterialTextView text12 = (MaterialTextView) bindings[12];
                        Guideline guideline10 = (Guideline) bindings[10];
                        ConstraintLayout layout8 = (ConstraintLayout) bindings[8];
                        Guideline guideline19 = (Guideline) bindings[19];
                        MaterialTextView text20 = (MaterialTextView) bindings[20];
                        FragmentContainerView container11 = (FragmentContainerView) bindings[11];
                        ContentLoadingProgressBar progress22 = (ContentLoadingProgressBar) bindings[22];
                        ConstraintLayout layout9 = (ConstraintLayout) bindings[9];
                        ConstraintLayout layout1 = (ConstraintLayout) bindings[1];
                        MaterialTextView text2 = (MaterialTextView) bindings[2];
                        MaterialTextView text13 = (MaterialTextView) bindings[13];
                        MaterialTextView text7 = (MaterialTextView) bindings[7];
                        MaterialCardView card18 = (MaterialCardView) bindings[18];
                        MaterialButton button6 = (MaterialButton) bindings[6];
                        MaterialButton button21 = (MaterialButton) bindings[21];
                        MaterialButton button16 = (MaterialButton) bindings[16];
                        ConstraintLayout layout0 = (ConstraintLayout) bindings[0];
                        MaterialTextView text17 = (MaterialTextView) bindings[17];
                        // After the root view, the constructor takes the cast views in its own
                        // parameter order, not index order, so a layout change must keep both
                        // sides aligned.
                        BillingLayoutBinding binding = new BillingLayoutBinding(view, layout3, text4, text5, text12, layout8,
                                layout9, layout1, text2, text7, button6, button21, button16, layout0, text17);
                        // -1 sets every bit of the long; the synchronized write below replaces it.
                        binding.dirtyFlags = -1L;
                        // Clears the plain tags of the views the binding keeps as boundView
                        // fields.
                        binding.boundView3.setTag(null);
                        binding.boundView4.setTag(null);
                        binding.boundView5.setTag(null);
                        binding.boundView8.setTag(null);
                        binding.boundView9.setTag(null);
                        binding.boundView1.setTag(null);
                        binding.boundView2.setTag(null);
                        binding.boundView7.setTag(null);
                        binding.boundView6.setTag(null);
                        binding.boundView0.setTag(null);
                        // Keyed tag, separate from the plain tag checked above.
                        view.setTag(R.id.dataBinding, binding);
                        // Mark every binding dirty, then schedule the first rebind.
                        synchronized (binding) {
                            // The value differs per layout and is written while holding the
                            // binding's own monitor.
                            binding.dirtyFlags = 64L;
                        }
                        binding.k();
                        return binding;
                    }
                    throw new IllegalArgumentException(Strings.withPrefix(tag, "The tag for billing_layout is invalid. Received: "));
                }
            }
        }
        return null;
    }

    /**
     * Every path returns null or throws. An empty array returns null before the lookup, and a
     * mapped layout whose first view has no tag throws RuntimeException.
     */
    @Override
    public final ViewDataBinding c(int layoutId, View[] views) {
        if (views.length == 0) {
            return null;
        }
        int localizedLayoutId = layoutIdMap.get(layoutId);
        if (localizedLayoutId > 0) {
            final Object tag = views[0].getTag();
            if (tag == null) {
                throw new RuntimeException("view must have a tag");
            }
        }
        return null;
    }
}
