/*
 * Routes the app module's eight data-bound layouts to their binding classes and links in the
 * mappers of the libraries it depends on. layoutIds turns a resource id into a local case number
 * for getDataBinder. getDataBinder requires the root view to carry the matching "layout/<name>_0"
 * tag before it constructs the binding. InnerLayoutIdLookup answers the reverse question for
 * getLayoutId, and InnerBrLookup names binding variable ids. collectDependencies lists the base
 * adapters mapper and five library mappers, including the connection guide one, so layouts owned
 * by those modules resolve through them.
 */
package com.quanoria.android.apps.gps.coordinates;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import appbinding.ActivityMainBinding;
import appbinding.FragmentFrontBinding;
import appbinding.FragmentMapBinding;
import appbinding.FragmentSavedBinding;
import appbinding.MapsInfoWindowImageBinding;
import appbinding.MapsInfoWindowRawBinding;
import appbinding.SavedItemAdBinding;
import appbinding.SavedItemBinding;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

public class DataBinderMapperImpl extends DataBinderMapper {

  /**
   * The case numbers run from 1 to 8 and must stay unique and above 0, because layoutIds.get
   * returns 0 for any id that is not in the table.
   */
  private static final int LAYOUT_ACTIVITYMAIN = 1;

  private static final int LAYOUT_FRAGMENTFRONT = 2;

  private static final int LAYOUT_FRAGMENTMAP = 3;

  private static final int LAYOUT_FRAGMENTSAVED = 4;

  private static final int LAYOUT_MAPSINFOWINDOWIMAGE = 5;

  private static final int LAYOUT_MAPSINFOWINDOWRAW = 6;

  private static final int LAYOUT_SAVEDITEM = 7;

  private static final int LAYOUT_SAVEDITEMAD = 8;

  /**
   * The capacity of 8 matches the eight entries put in the static block below; adding a layout
   * means adding a constant, an entry, a switch case and a tag key.
   */
  public static final SparseIntArray layoutIds = new SparseIntArray(8);

  static {
    layoutIds.put(R.layout.activity_main, LAYOUT_ACTIVITYMAIN);
    layoutIds.put(R.layout.fragment_front, LAYOUT_FRAGMENTFRONT);
    layoutIds.put(R.layout.fragment_map, LAYOUT_FRAGMENTMAP);
    layoutIds.put(R.layout.fragment_saved, LAYOUT_FRAGMENTSAVED);
    layoutIds.put(R.layout.maps_info_window_image, LAYOUT_MAPSINFOWINDOWIMAGE);
    layoutIds.put(R.layout.maps_info_window_raw, LAYOUT_MAPSINFOWINDOWRAW);
    layoutIds.put(R.layout.saved_item, LAYOUT_SAVEDITEM);
    layoutIds.put(R.layout.saved_item_ad, LAYOUT_SAVEDITEMAD);
  }

  @Override
  public final List<DataBinderMapper> collectDependencies() {
    // The capacity of 6 matches the six mappers added below.
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(6);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    result.add(new com.quanoria.android.apps.gps.compass.lib.android.DataBinderMapperImpl());
    result.add(new com.quanoria.android.apps.gps.connection.guide.lib.android.DataBinderMapperImpl());
    result.add(new com.quanoria.android.apps.gps.filter.lib.android.DataBinderMapperImpl());
    result.add(new com.quanoria.android.apps.photo.explorer.lib.android.DataBinderMapperImpl());
    result.add(new com.quanoria.android.apps.text.photo.lib.android.DataBinderMapperImpl());
    return result;
  }

  @Override
  public final ViewDataBinding getDataBinder(DataBindingComponent mapper, View view, int layoutId) {
    // For example, R.layout.saved_item maps to 7 and picks the LAYOUT_SAVEDITEM case, while a
    // layout owned by a dependency maps to 0 and the method returns null.
    int localizedLayoutId = layoutIds.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      // A view without a tag cannot be matched to a binding, so this throws instead of returning
      // null and hiding the mismatch.
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_ACTIVITYMAIN: {
          // Each case compares the tag against one fixed string; a known layout whose root has a
          // different tag throws IllegalArgumentException with the received tag.
          if ("layout/activity_main_0".equals(tag)) {
            return new ActivityMainBinding(mapper, view);
          }
          throw new IllegalArgumentException("The tag for activity_main is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTFRONT: {
          if ("layout/fragment_front_0".equals(tag)) {
            return new FragmentFrontBinding(mapper, view);
          }
          throw new IllegalArgumentException("The tag for fragment_front is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTMAP: {
          if ("layout/fragment_map_0".equals(tag)) {
            return new FragmentMapBinding(mapper, view);
          }
          throw new IllegalArgumentException("The tag for fragment_map is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTSAVED: {
          if ("layout/fragment_saved_0".equals(tag)) {
            return new FragmentSavedBinding(mapper, view);
          }
          throw new IllegalArgumentException("The tag for fragment_saved is invalid. Received: " + tag);
        }
        case  LAYOUT_MAPSINFOWINDOWIMAGE: {
          if ("layout/maps_info_window_image_0".equals(tag)) {
            return new MapsInfoWindowImageBinding(mapper, view);
          }
          throw new IllegalArgumentException("The tag for maps_info_window_image is invalid. Received: " + tag);
        }
        case  LAYOUT_MAPSINFOWINDOWRAW: {
          if ("layout/maps_info_window_raw_0".equals(tag)) {
            return new MapsInfoWindowRawBinding(mapper, view);
          }
          throw new IllegalArgumentException("The tag for maps_info_window_raw is invalid. Received: " + tag);
        }
        case  LAYOUT_SAVEDITEM: {
          if ("layout/saved_item_0".equals(tag)) {
            return new SavedItemBinding(mapper, view);
          }
          throw new IllegalArgumentException("The tag for saved_item is invalid. Received: " + tag);
        }
        case  LAYOUT_SAVEDITEMAD: {
          if ("layout/saved_item_ad_0".equals(tag)) {
            return new SavedItemAdBinding(mapper, view);
          }
          throw new IllegalArgumentException("The tag for saved_item_ad is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public final ViewDataBinding getDataBinder(DataBindingComponent mapper, View[] views, int layoutId) {
    // An empty array returns null before views[0] is read, which would otherwise throw.
    if(views.length == 0) {
      return null;
    }
    int localizedLayoutId = layoutIds.get(layoutId);
    if(localizedLayoutId > 0) {
      // Only the first view's tag is checked. A known layout with an untagged first view throws;
      // in every other case the method returns null.
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  /**
   * The reverse of the tag check in getDataBinder: a root's "layout/<name>_0" tag gives that
   * layout's id, and any other tag 0.
   */
  @Override
  public int getLayoutId(String tag) {
    // Both a null tag and an unknown tag give 0.
    if (tag == null) {
      return 0;
    }
    // For example, "layout/saved_item_0" gives R.layout.saved_item, but "layout/saved_item"
    // without the suffix is not a key and gives 0.
    Integer layoutId = InnerLayoutIdLookup.sKeys.get(tag);
    return layoutId == null ? 0 : layoutId;
  }

  /**
   * The name of a binding variable id, null for an unknown id.
   */
  @Override
  public String convertBrIdToString(int localId) {
    return InnerBrLookup.sKeys.get(localId);
  }

  /**
   * This holder class is initialised only when convertBrIdToString first reads sKeys;
   * SparseArray.get returns null for an id that is not listed.
   */
  private static class InnerBrLookup {
    static final SparseArray<String> sKeys = new SparseArray<String>(2);

    static {
      sKeys.put(BR._all, "_all");
      sKeys.put(BR.viewModel, "viewModel");
    }
  }

  /**
   * Each key must match, character for character, the tag string tested for the same layout in
   * getDataBinder, or the two lookups disagree.
   */
  private static class InnerLayoutIdLookup {
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(8);

    static {
      sKeys.put("layout/activity_main_0", R.layout.activity_main);
      sKeys.put("layout/fragment_front_0", R.layout.fragment_front);
      sKeys.put("layout/fragment_map_0", R.layout.fragment_map);
      sKeys.put("layout/fragment_saved_0", R.layout.fragment_saved);
      sKeys.put("layout/maps_info_window_image_0", R.layout.maps_info_window_image);
      sKeys.put("layout/maps_info_window_raw_0", R.layout.maps_info_window_raw);
      sKeys.put("layout/saved_item_0", R.layout.saved_item);
      sKeys.put("layout/saved_item_ad_0", R.layout.saved_item_ad);
    }
  }
}
