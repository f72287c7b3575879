/*
 * Maps the gps_connection_guide_item layout to its binding class, so the data binding framework
 * can build a GpsConnectionGuideItemBinding for an inflated root view. A static table turns the
 * layout resource id into a local case number. getDataBinder switches on that number and checks
 * the root view's tag before it constructs the binding. collectDependencies returns the base
 * adapters mapper, so that mapper's layouts are looked up as well.
 */
package com.quanoria.android.apps.gps.connection.guide.lib.android;

import android.util.SparseIntArray;
import android.view.View;

import com.quanoria.android.apps.gps.coordinates.R;

import java.util.ArrayList;
import java.util.List;

import guidebinding.GpsConnectionGuideItemBinding;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

public class DataBinderMapperImpl extends DataBinderMapper {

  /**
   * Local case numbers start at 1 because SparseIntArray.get returns 0 for an absent key, so 0 can
   * only mean the layout is not one of this module's.
   */
  private static final int LAYOUT_GPSCONNECTIONGUIDEITEM = 1;

  public static final SparseIntArray layoutIds = new SparseIntArray(1);

  static {
    layoutIds.put(R.layout.gps_connection_guide_item, LAYOUT_GPSCONNECTIONGUIDEITEM);
  }

  @Override
  public final List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  @Override
  public final ViewDataBinding getDataBinder(DataBindingComponent mapper, View view, int layoutId) {
    // A layout id from another module maps to 0, and the method falls through to return null so
    // that another mapper can handle it.
    int localizedLayoutId = layoutIds.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_GPSCONNECTIONGUIDEITEM: {
          // The root view must carry exactly this tag; any other tag throws and reports the tag it
          // received.
          if ("layout/gps_connection_guide_item_0".equals(tag)) {
            return new GpsConnectionGuideItemBinding(mapper, view);
          }
          throw new IllegalArgumentException("The tag for gps_connection_guide_item is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public final ViewDataBinding getDataBinder(DataBindingComponent mapper, View[] views, int layoutId) {
    if(views.length == 0) {
      return null;
    }
    int localizedLayoutId = layoutIds.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }
}
