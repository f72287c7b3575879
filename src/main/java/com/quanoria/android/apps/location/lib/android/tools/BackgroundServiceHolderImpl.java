/*
 * Keeps a set of lifecycle owners. When an owner is destroyed, it stops observing that owner,
 * removes it from the set, has the location reader update its state if a reader is set, and logs
 * the removal. The other lifecycle callbacks do nothing.
 */
package com.quanoria.android.apps.location.lib.android.tools;

import android.util.Log;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.quanoria.android.apps.location.lib.android.reader.LocationReaderImpl;

import java.util.LinkedHashSet;

import location.LocationReader;

import util.Strings;

public final class BackgroundServiceHolderImpl implements DefaultLifecycleObserver {

    /**
     * Owners in insertion order; a destroyed owner is removed before the reader updates.
     */
    public final LinkedHashSet backgroundServices = new LinkedHashSet();

    public LocationReader locationReader;

    @Override
    public final void onDestroy(LifecycleOwner owner) {
        // Detaching first means the destroyed owner sends no further callbacks here.
        owner.getLifecycle().removeObserver(this);
        backgroundServices.remove(owner);
        LocationReader reader = locationReader;
        // A null reader skips the state update, but the removal is still logged.
        if (reader != null) {
            ((LocationReaderImpl) reader).updateState();
        }
        Log.d("halo_location_lib", Strings.joinToString(new Object[]{"Background service removed: " + owner}, ", ", 62));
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

    @Override
    public final void onCreate(LifecycleOwner owner) {

    }

}
