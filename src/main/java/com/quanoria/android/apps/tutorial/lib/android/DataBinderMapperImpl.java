/*
 * Maps the two tutorial layouts' ids and root views to their generated bindings, with the base
 * adapters mapper as the only dependency. b() checks the root view's tag. tt_tutorial_fragment is
 * built from three views cast from the array ViewDataBinding.h returns, then stored on the root
 * view and passed to k(). tt_tutorial_image_fragment is built from the view alone.
 */
package com.quanoria.android.apps.tutorial.lib.android;

import android.util.SparseIntArray;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBinderMapper;
import androidx.databinding.ViewDataBinding;
import androidx.viewpager2.widget.ViewPager2;

import com.quanoria.android.apps.gps.coordinates.R;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import tutorial.TutorialFragmentBinding;
import tutorial.TutorialImageFragmentBinding;

import util.Strings;

public class DataBinderMapperImpl extends DataBinderMapper {
    /**
     * Values 1 and 2 stay above 0, the result SparseIntArray.get gives for ids not in layoutIdMap.
     */
    private static final int LAYOUT_TTTUTORIALFRAGMENT = 1;

    private static final int LAYOUT_TTTUTORIALIMAGEFRAGMENT = 2;

    public static final SparseIntArray layoutIdMap = new SparseIntArray(2);

    static {
        layoutIdMap.put(com.quanoria.android.apps.gps.coordinates.R.layout.tt_tutorial_fragment, LAYOUT_TTTUTORIALFRAGMENT);
        layoutIdMap.put(com.quanoria.android.apps.gps.coordinates.R.layout.tt_tutorial_image_fragment, LAYOUT_TTTUTORIALIMAGEFRAGMENT);
    }

    /**
     * A fresh one-element list on every call.
     */
    @Override
    public final List<DataBinderMapper> a() {

        ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
        result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        return result;
    }

    /**
     * Returns null for unmapped ids. Throws RuntimeException for an untagged view, and
     * IllegalArgumentException for a tag that does not exactly match the layout's
     * "layout/<name>_0" string.
     */
    @Override
    public final ViewDataBinding b(int layoutId, View view) {
        int localizedLayoutId = layoutIdMap.get(layoutId);
        if (localizedLayoutId > 0) {
            final Object tag = view.getTag();
            if (tag == null) {
                throw new RuntimeException("view must have a tag");
            }
            switch (localizedLayoutId) {
                case LAYOUT_TTTUTORIALFRAGMENT: {
                    if ("layout/tt_tutorial_fragment_0".equals(tag)) {
                        // Three slots, indexes 0 to 2: index 0 is cast to ConstraintLayout, 1 to
                        // ViewPager2 and 2 to TabLayout, and a mismatched type throws
                        // ClassCastException.
                        Object[] bindings = ViewDataBinding.h(view, 3, TutorialFragmentBinding.viewsWithIds);
                        TutorialFragmentBinding binding = new TutorialFragmentBinding(view, (ViewPager2) bindings[1],
                                (TabLayout) bindings[2], (ConstraintLayout) bindings[0]);
                        binding.dirtyFlags = -1L;
                        binding.boundView0.setTag(null);
                        view.setTag(R.id.dataBinding, binding);
                        // Mark every binding dirty, then schedule the first rebind.
                        synchronized (binding) {
                            // The value here is 1, set while holding the binding's monitor after
                            // -1 filled every bit.
                            binding.dirtyFlags = 1L;
                        }
                        binding.k();
                        return binding;
                    }
                    throw new IllegalArgumentException(Strings.withPrefix(tag, "The tag for tt_tutorial_fragment is invalid. Received: "));
                }
                case LAYOUT_TTTUTORIALIMAGEFRAGMENT: {
                    // Unlike the other case, this one reads no child views and makes no setTag
                    // call itself.
                    if ("layout/tt_tutorial_image_fragment_0".equals(tag)) {
                        return new TutorialImageFragmentBinding(view);
                    }
                    throw new IllegalArgumentException(Strings.withPrefix(tag, "The tag for tt_tutorial_image_fragment is invalid. Received: "));
                }
            }
        }
        return null;
    }

    /**
     * Never builds a binding: returns null for an empty array or after the tag check, and throws
     * only when a mapped layout's first view has no tag.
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
