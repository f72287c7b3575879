/*
 * Maps a layout id and its inflated root view to the generated binding for the single
 * tr_fragment_elevation layout, and lists five other mappers, including the billing and tutorial
 * ones, as dependencies. b() looks the id up in layoutIdMap and checks the root view's tag against
 * the layout's expected tag string. It then casts the child views from the array ViewDataBinding.h
 * returns and passes them to the TrFragmentElevationBinding constructor. The new binding gets its
 * bound-view tags cleared, is stored on the root view, and has k() called on it. c() accepts view
 * arrays but never returns a binding.
 */
package com.quanoria.android.apps.terrain.radar.lib.android;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.databinding.DataBinderMapper;
import androidx.databinding.ViewDataBinding;

import com.quanoria.android.apps.gps.compass.lib.android.CompactCompassView;
import com.quanoria.android.apps.gps.coordinates.R;
import com.quanoria.android.apps.terrain.radar.lib.android.ui.chart.ElevationChart;
import com.google.android.gms.maps.MapView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.slider.Slider;
import com.google.android.material.textview.MaterialTextView;

import java.util.ArrayList;
import java.util.List;

import terrain.TrFragmentElevationBinding;

import util.Strings;

public class DataBinderMapperImpl extends DataBinderMapper {
    /**
     * Starts at 1 so it cannot be confused with the 0 that SparseIntArray.get returns for an id it
     * does not hold.
     */
    private static final int LAYOUT_TRFRAGMENTELEVATION = 1;

    public static final SparseIntArray layoutIdMap = new SparseIntArray(1);

    static {
        layoutIdMap.put(com.quanoria.android.apps.gps.coordinates.R.layout.tr_fragment_elevation, LAYOUT_TRFRAGMENTELEVATION);
    }

    /**
     * Builds five new mapper instances per call, base adapters first; the list capacity 5 matches
     * that count.
     */
    @Override
    public final List<DataBinderMapper> a() {
        ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(5);
        result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        result.add(new com.quanoria.android.apps.billing.lib.android.DataBinderMapperImpl());
        result.add(new com.quanoria.android.apps.gps.compass.lib.android.DataBinderMapperImpl());
        result.add(new com.quanoria.android.apps.gps.connection.guide.lib.android.DataBinderMapperImpl());
        result.add(new com.quanoria.android.apps.tutorial.lib.android.DataBinderMapperImpl());
        return result;
    }

    /**
     * Null for unmapped ids. For the mapped id, a missing tag throws RuntimeException, and any tag
     * other than "layout/tr_fragment_elevation_0" throws IllegalArgumentException.
     */
    @Override
    public final ViewDataBinding b(int layoutId, View view) {
        // For example R.layout.tr_fragment_elevation yields 1 and reaches the single case below;
        // any other id yields 0 and falls through to null.
        int localizedLayoutId = layoutIdMap.get(layoutId);
        if (localizedLayoutId > 0) {
            final Object tag = view.getTag();
            if (tag == null) {
                throw new RuntimeException("view must have a tag");
            }
            switch (localizedLayoutId) {
                case LAYOUT_TRFRAGMENTELEVATION: {
                    if ("layout/tr_fragment_elevation_0".equals(tag)) {
                        // The count 29 is one past the highest index cast below (28). Each cast
                        // throws ClassCastException when the view at that index is of another
                        // type, such as a non-MapView at 15.
                        Object[] bindings = ViewDataBinding.h(view, 29, TrFragmentElevationBinding.viewsWithIds);
                        MaterialButton button28 = (MaterialButton) bindings[28];
                        CompactCompassView compass18 = (CompactCompassView) bindings[18];
                        MaterialTextView text2 = (MaterialTextView) bindings[2];
                        ConstraintLayout layout17 = (ConstraintLayout) bindings[17];
                        MaterialTextView text1 = (MaterialTextView) bindings[1];
                        ImageView image10 = (ImageView) bindings[10];
                        Slider slider11 = (Slider) bindings[11];
                        ConstraintLayout layout6 = (ConstraintLayout) bindings[6];
                        LinearProgressIndicator progress27 = (LinearProgressIndicator) bindings[27];
                        MaterialTextView text7 = (MaterialTextView) bindings[7];
                        MaterialTextView text26 = (MaterialTextView) bindings[26];
                        ElevationChart chart9 = (ElevationChart) bindings[9];
                        ConstraintLayout layout5 = (ConstraintLayout) bindings[5];
                        Guideline guideline22 = (Guideline) bindings[22];
                        MaterialTextView text23 = (MaterialTextView) bindings[23];
                        ConstraintLayout layout25 = (ConstraintLayout) bindings[25];
                        View divider8 = (View) bindings[8];
                        ImageButton imageButton3 = (ImageButton) bindings[3];
                        MaterialButton button21 = (MaterialButton) bindings[21];
                        ConstraintLayout layout4 = (ConstraintLayout) bindings[4];
                        Guideline guideline19 = (Guideline) bindings[19];
                        MaterialTextView text20 = (MaterialTextView) bindings[20];
                        ImageButton imageButton16 = (ImageButton) bindings[16];
                        MapView map15 = (MapView) bindings[15];
                        MaterialCheckBox checkBox14 = (MaterialCheckBox) bindings[14];
                        ImageView image12 = (ImageView) bindings[12];
                        Slider slider13 = (Slider) bindings[13];
                        MaterialButton button24 = (MaterialButton) bindings[24];
                        ConstraintLayout layout0 = (ConstraintLayout) bindings[0];
                        // Argument order follows the constructor's parameters rather than the
                        // array indexes, so both must be kept in step when the layout changes.
                        TrFragmentElevationBinding binding = new TrFragmentElevationBinding(view, button28, compass18, text2, text1,
                                slider11, layout6, progress27, text7, chart9, layout5, divider8, imageButton3, button21, layout4,
                                imageButton16, map15, checkBox14, slider13, button24, layout0);
                        // All bits set until the locked write below.
                        binding.dirtyFlags = -1L;
                        // Drops the plain tag from each view held in a boundView field.
                        binding.boundView2.setTag(null);
                        binding.boundView1.setTag(null);
                        binding.boundView6.setTag(null);
                        binding.boundView7.setTag(null);
                        binding.boundView5.setTag(null);
                        binding.boundView3.setTag(null);
                        binding.boundView4.setTag(null);
                        binding.boundView0.setTag(null);
                        // Stored under a key, so the plain tag read at the top of the case stays
                        // as it was.
                        view.setTag(R.id.dataBinding, binding);
                        // Mark every binding dirty, then schedule the first rebind.
                        synchronized (binding) {
                            // 256 is this layout's value; the write is made inside the binding's
                            // monitor.
                            binding.dirtyFlags = 256L;
                        }
                        binding.k();
                        return binding;
                    }
                    throw new IllegalArgumentException(Strings.withPrefix(tag, "The tag for tr_fragment_elevation is invalid. Received: "));
                }
            }
        }
        return null;
    }

    /**
     * An empty array returns null at once. Otherwise the first view's tag is checked for null only
     * when the id is mapped, and the method returns null in every case that does not throw.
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
