/*
 * Keeps a map's markers and camera in step with a list of MapItem entries plus an optional
 * selected item, and forwards device locations to the map's location source. refreshMarkers
 * rebuilds every marker and the markers lookup, then places the camera through moveCamera or
 * zoomToFit. zoomToFit frames all items in bounds padded by a share of the view. Each camera
 * change first builds an update through the static factory in f0.f_2.l, then hands it to the map
 * delegate. The camera and marker methods return early while googleMap is null, and the bounds
 * path of zoomToFit also needs mapView.
 */
package com.quanoria.android.apps.gps.coordinates.model.map;

import mapext.MapExtensions;

import android.location.Location;
import android.os.Parcel;
import android.os.RemoteException;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import c9.z1_2;

import cc.g_2;

import com.quanoria.android.apps.gps.coordinates.R;
import com.quanoria.android.apps.location.lib.android.reader.LocationReaderImpl;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import model.MapItem;
import model.MapType;
import model.PointItem;

import ec.c1_2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

import geo.Coordinate;
import geo.DeviceLocation;

import k9.a_2;
import k9.b_2;
import k9.c_2;

import mapprovider.MapProvider;
import mapprovider.MapProviderImpl;

import locationlib.LocationObserver;
import locationlib.LocationReader;
import locationlib.LocationState;

import storage.LocalStorage;
import storage.LocalStorageImpl;

import infowindow.MarkerInfoAdapter;

import formatting.ValueConverter;

import maplayers.MapLocationSource;
import maplayers.MarkerLayer;

public final class MapManagerImpl implements DefaultLifecycleObserver, b_2, a_2, LocationObserver {
    public final Fragment fragment;
    public final MapProvider mapProvider;
    public final LocalStorage settings;
    public final MarkerInfoAdapter infoWindowAdapter;
    public final ValueConverter markerFactory;
    public final LocationReader locationReader;
    public final MapLocationSource locationHolder;
    /**
     * Items shown on the map, read as MapItem by refreshMarkers and zoomToFit; selectedItem may
     * lie outside this list, and both methods then add it separately.
     */
    public final ArrayList locations;
    /**
     * Maps each marker returned by MapExtensions.addMarker to its MapItem; it is cleared and
     * refilled on every refreshMarkers that finds a map, so entries never outlive one refresh.
     */
    public final LinkedHashMap markers;
    public c_2 googleMap;
    public MapView mapView;
    public MarkerLayer markerLayer;
    public MapItem selectedItem;
    public MapType mapType;

    public MapManagerImpl(Fragment fragment, MapProviderImpl mapProvider, LocalStorageImpl localStorage, MarkerInfoAdapter infoWindowAdapter, ValueConverter markerFactory, LocationReaderImpl locationReader) {
        this.fragment = fragment;
        this.mapProvider = mapProvider;
        this.settings = localStorage;
        this.infoWindowAdapter = infoWindowAdapter;
        this.markerFactory = markerFactory;
        this.locationReader = locationReader;
        this.locationHolder = new MapLocationSource();
        this.locations = new ArrayList();
        this.markers = new LinkedHashMap();
        // mapType is read from storage once here; a later change in storage is not seen unless
        // this field is reassigned.
        this.mapType = localStorage.getMapType();
    }

    /**
     * Picks the icon by MapType ordinal, not by constant, so it depends on declaration order; any
     * ordinal above 3 reaches the throw of m1.o_2.
     */
    public final int getMapTypeIcon() {
        int ordinal = this.mapType.ordinal();
        if (ordinal == 0) {
            return R.drawable.ic_map_type_normal;
        }
        if (ordinal == 1) {
            return R.drawable.ic_map_type_satellite;
        }
        if (ordinal == 2) {
            return R.drawable.ic_map_type_terrain;
        }
        if (ordinal == 3) {
            return R.drawable.ic_map_type_hybrid;
        }
        throw new m1.o_2();
    }

    @Override
    public final void onStateChanged(LocationState state) {
        td.x_2.n(state, "state");
    }

    @Override
    public final void onLocationChanged(DeviceLocation location) {
        td.x_2.n(location, "location");
        MapLocationSource source = this.locationHolder;
        source.getClass();
        source.lastLocation = location;
        z1_2 listener = source.listener;
        if (listener != null) {
            Location platformLocation = location.platformLocation;
            try {
                l9.b_2 delegate = (l9.b_2) listener.U;
                Parcel parcel = delegate.H0();
                i9.b_2.b(parcel, platformLocation);
                delegate.L0(parcel, 2);
            } catch (RemoteException e) {
                throw new m1.o_2(e);
            }
        }
    }

    /**
     * Builds the list to frame from locations, plus selectedItem when it is non-null and ud.l_2.B
     * returns false for it, then chooses by size: zero leaves the camera alone, one goes to
     * moveCamera with the same animate flag, two or more are framed by bounds.
     */
    public final void zoomToFit(boolean animate) {
        ArrayList arrayList = new ArrayList();
        arrayList.addAll(this.locations);
        if (!ud.l_2.B(this.locations, this.selectedItem)) {
            MapItem selected = this.selectedItem;
            if (selected != null) {
                arrayList.add(selected);
            }
        }
        switch (arrayList.size()) {
            case 0:
                break;
            case 1:
                MapItem single = (MapItem) ud.l_2.C(arrayList);
                moveCamera(single.getPosition().coordinate, animate);
                break;
            default:
                ArrayList arrayList2 = new ArrayList(le.e_2.y(arrayList, 10));
                Iterator it = arrayList.iterator();
                while (it.hasNext()) {
                    arrayList2.add(((MapItem) it.next()).getPosition().coordinate);
                }
                c_2 map = this.googleMap;
                if (map != null) {
                    MapView view = this.mapView;
                    if (view != null) {
                        // Padding is 12% of the shorter view side, truncated to int below: a 1080
                        // by 1920 view gives 1080 * 0.12 = 129.6, so 129 px.
                        double padding = Math.min(view.getWidth(), view.getHeight()) * 0.12d;
                        // south and north start at opposite infinities so the first latitude sets
                        // both; west and east start as NaN to mark that no longitude has been
                        // seen.
                        double south = Double.POSITIVE_INFINITY;
                        double north = Double.NEGATIVE_INFINITY;
                        double west = Double.NaN;
                        double east = Double.NaN;
                        Iterator it2 = arrayList2.iterator();
                        while (it2.hasNext()) {
                            LatLng latLng = MapExtensions.toLatLng((Coordinate) it2.next());
                            double latitude = latLng.U;
                            south = Math.min(south, latitude);
                            north = Math.max(north, latitude);
                            double longitude = latLng.V;
                            // The first point sets west here and then falls through to set east as
                            // well, giving a zero-width span.
                            if (Double.isNaN(west)) {
                                west = longitude;
                            } else {
                                // A longitude already inside the span is skipped; when west is
                                // greater than east the span wraps the antimeridian, so inside
                                // means at or east of west, or at or west of east.
                                if (west <= east ? west <= longitude && longitude <= east : west <= longitude || longitude <= east) {
                                    continue;
                                }
                                // Extend the longitude span on whichever side is shorter, across the antimeridian if needed
                                if ((west - longitude + 360.0d) % 360.0d < (longitude - east + 360.0d) % 360.0d) {
                                    // Extending west wins only when strictly shorter; a tie
                                    // extends east.
                                    west = longitude;
                                    continue;
                                }
                            }
                            // Reached for the first point and whenever the east side is shorter:
                            // with the span 170 to 170, longitude -170 gives (170 + 170 + 360) %
                            // 360 = 340 against (-170 - 170 + 360) % 360 = 20, so east becomes
                            // -170 and the bounds wrap the antimeridian at 20 degrees wide.
                            east = longitude;
                        }
                        c1_2.u("no included points", !Double.isNaN(west));
                        // The southwest corner comes first and the northeast second, so a wrapped
                        // span keeps west greater than east here.
                        LatLngBounds latLngBounds = new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
                        int paddingPx = (int) padding;
                        a9.a_2 cameraUpdate;
                        try {
                            // Bounds and padding go to the factory in f0.f_2.l under call code 10;
                            // the factory is first passed to c1_2.t with the message that it is
                            // not initialized.
                            c9.a_2 factory = f0.f_2.l;
                            c1_2.t(factory, "CameraUpdateFactory is not initialized");
                            Parcel parcel = factory.H0();
                            i9.b_2.b(parcel, latLngBounds);
                            parcel.writeInt(paddingPx);
                            Parcel reply = factory.F0(parcel, 10);
                            cameraUpdate = a9.b_2.I0(reply.readStrongBinder());
                            // The reply is recycled only after the binder is read from it; on a
                            // RemoteException the recycle is skipped and the exception is rethrown
                            // wrapped.
                            reply.recycle();
                            c1_2.s(cameraUpdate);
                        } catch (RemoteException e) {
                            throw new m1.o_2(e);
                        }
                        c9.a_2 mapDelegate = map.a;
                        try {
                            // animate only selects call code 5 or 4 on the map delegate; both send
                            // the same update.
                            if (animate) {
                                try {
                                    Parcel parcel = mapDelegate.H0();
                                    i9.b_2.c(parcel, cameraUpdate);
                                    mapDelegate.L0(parcel, 5);
                                } catch (RemoteException e) {
                                    throw new m1.o_2(e);
                                }
                            } else {
                                try {
                                    Parcel parcel2 = mapDelegate.H0();
                                    i9.b_2.c(parcel2, cameraUpdate);
                                    mapDelegate.L0(parcel2, 4);
                                } catch (RemoteException e2) {
                                    throw new m1.o_2(e2);
                                }
                            }
                        } catch (Throwable e3) {
                            // Any throwable from the delegate calls, including the m1.o_2 wrappers
                            // thrown just above, ends here and goes to g_2.f, so a failed move
                            // does not propagate; failures while building the update sit outside
                            // this catch and do propagate.
                            g_2.f(e3);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Rebuilds all markers, then places the camera. Apart from the zoomToFit(false) branch, the
     * camera call receives the negation of animate: refreshMarkers(true) with a PointItem selected
     * calls moveCamera(position, false), and with nothing selected calls zoomToFit(false).
     */
    public final void refreshMarkers(boolean animate) {
        final c_2 map = this.googleMap;
        if (map == null) {
            return;
        }
        LinkedHashMap markerMap = this.markers;
        // The lookup is emptied together with the map's markers, so no entry refers to a marker
        // from an earlier pass.
        markerMap.clear();
        // Removes every marker from the map
        try {
            c9.a_2 mapDelegate = map.a;
            Parcel parcel = mapDelegate.H0();
            mapDelegate.L0(parcel, 14);
        } catch (RemoteException e) {
            throw new m1.o_2(e);
        }
        for (final MapItem item : (ArrayList<MapItem>) this.locations) {
            m9.b_2 marker = MapExtensions.addMarker(map, item, this.markerFactory);
            markerMap.put(marker, item);
            // Each marker whose item td.x_2.e matches with selectedItem gets a().
            if (td.x_2.e(item, this.selectedItem)) {
                marker.a();
            }
        }
        final MapItem selected = this.selectedItem;
        if (selected != null) {
            // A selected item missing from locations still gets its own marker, recorded in the
            // lookup and given a() the same way.
            if (!this.locations.contains(selected)) {
                m9.b_2 selectedMarker = MapExtensions.addMarker(map, selected, this.markerFactory);
                markerMap.put(selectedMarker, selected);
                selectedMarker.a();
            }
            // A selection that is not a PointItem, with animate set, frames every item together
            // with the selection instead of centring on it.
            if (!(selected instanceof PointItem) && animate) {
                zoomToFit(false);
                return;
            }
            moveCamera(selected.getPosition().coordinate, !animate);
            return;
        }
        zoomToFit(!animate);
    }

    /**
     * Without animate, the target is sent with the float 14.0 under call code 9; with animate,
     * only the target is sent under call code 8. The update then goes to map.a when animating and
     * to map.b otherwise.
     */
    public final void moveCamera(Coordinate coordinate, boolean animate) {
        c_2 map = this.googleMap;
        if (map == null) {
            return;
        }
        LatLng target = MapExtensions.toLatLng(coordinate);
        z1_2 update;
        if (!animate) {
            // Jump straight to a fixed zoom level
            try {
                c9.a_2 factory = f0.f_2.l;
                c1_2.t(factory, "CameraUpdateFactory is not initialized");
                Parcel parcel = factory.H0();
                i9.b_2.b(parcel, target);
                parcel.writeFloat(14.0F);
                Parcel reply = factory.F0(parcel, 9);
                a9.a_2 cameraUpdate = a9.b_2.I0(reply.readStrongBinder());
                reply.recycle();
                update = new z1_2(cameraUpdate);
            } catch (RemoteException e) {
                throw new m1.o_2(e);
            }
        } else {
            try {
                c9.a_2 factory = f0.f_2.l;
                c1_2.t(factory, "CameraUpdateFactory is not initialized");
                Parcel parcel = factory.H0();
                i9.b_2.b(parcel, target);
                Parcel reply = factory.F0(parcel, 8);
                a9.a_2 cameraUpdate = a9.b_2.I0(reply.readStrongBinder());
                reply.recycle();
                update = new z1_2(cameraUpdate);
            } catch (RemoteException e) {
                throw new m1.o_2(e);
            }
        }
        try {
            if (animate) {
                map.a(update);
            } else {
                map.b(update);
            }
        } catch (Throwable th) {
            // As in zoomToFit, only the map.a or map.b call is covered here; its throwables go to
            // g_2.f.
            g_2.f(th);
        }
    }

    /**
     * None of the lifecycle callbacks does anything; the observer interface is met with empty
     * bodies.
     */
    @Override
    public final void onCreate(LifecycleOwner owner) {
    }

    @Override
    public final void onDestroy(LifecycleOwner owner) {
    }

    @Override
    public final void onPause(LifecycleOwner owner) {
    }

    @Override
    public final void onResume(LifecycleOwner owner) {
    }

    @Override
    public final void onStart(LifecycleOwner owner) {
    }

    @Override
    public final void onStop(LifecycleOwner owner) {
    }
}
