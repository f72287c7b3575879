/*
 * Tracks lifecycle owners through weak references in an insertion-ordered set and acts as a
 * lifecycle observer on those owners. getAliveOwners collects the owners that are still reachable
 * and skips cleared references. onDestroy detaches this observer from the destroyed owner and then
 * prunes the set with a predicate built from that owner. All other lifecycle callbacks do nothing.
 */
package com.quanoria.android.apps.lifecycle.manager.lib.android;

import lambdas.SharedLambda;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import runtime.NullChecks;

import collections.CollectionOps;
import collections.MutableCollectionOps;

public final class LifecycleHolderImpl implements DefaultLifecycleObserver {

    /**
     * Holds WeakReference entries, so a tracked owner can still be garbage-collected; in this
     * class, entries are removed only in onDestroy.
     */
    public final LinkedHashSet observers = new LinkedHashSet<>();

    public final Set getAliveOwners() {
        Iterable<WeakReference> iterable = this.observers;
        ArrayList arrayList = new ArrayList<>();
        for (WeakReference weakReference : iterable) {
            LifecycleOwner owner = (LifecycleOwner) weakReference.get();
            if (owner != null) {
                arrayList.add(owner);
            }
        }
        // Converting to a set lists each owner once even if several entries point to it; an empty
        // result means no tracked owner is still reachable.
        return CollectionOps.toSet(arrayList);
    }

    @Override
    public final void onCreate(LifecycleOwner owner) {
    }

    @Override
    public final void onDestroy(LifecycleOwner owner) {
        // Detaches from the owner first so it gets no further callbacks, then filters the set with
        // a predicate built from that owner.
        owner.getLifecycle().removeObserver(this);
        LinkedHashSet linkedHashSet = this.observers;
        SharedLambda predicate = new SharedLambda(owner, 22);
        NullChecks.checkParameter(linkedHashSet, "<this>");
        MutableCollectionOps.filterInPlace(linkedHashSet, predicate, true);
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
