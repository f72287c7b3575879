/*
 * Launches an ApplyOrientationTask for a requested OrientationMode as a job scoped through q_2.x
 * on the activity, and keeps at most one such job at a time. The constructor passes itself to
 * activity.X.a, and onDestroy undoes that with X.b after calling a(null) on the job and removing
 * the activity's entry from the static instances map.
 */
package com.quanoria.android.apps.base.ui.lib.android.fragment;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import e0.q_2;

import java.util.LinkedHashMap;

import oe.d1_2;
import oe.k1_2;

import screen.ApplyOrientationTask;
import screen.OrientationMode;

public final class OrientationManagerImpl implements DefaultLifecycleObserver {
    public k1_2 job;
    public final FragmentActivity activity;
    // Managers keyed by the activity they belong to
    public static final LinkedHashMap instances = new LinkedHashMap<>();

    public OrientationManagerImpl(FragmentActivity activity) {
        this.activity = activity;
        activity.X.a(this);
    }

    /**
     * Calls a(null) on any earlier job before launching the new task, so this.job always holds the
     * task for the latest requested mode.
     */
    public final void applyOrientation(OrientationMode orientationMode) {
        d1_2 job = this.job;
        if (job != null) {
            job.a(null);
        }
        this.job = z8.a_2.E(q_2.x(this.activity), null, 0, new ApplyOrientationTask(this, orientationMode, null), 3);
    }

    @Override
    public final void onDestroy(LifecycleOwner owner) {
        d1_2 job = this.job;
        if (job != null) {
            job.a(null);
        }
        // Removes the entry by this manager's own activity, so the static map does not keep a
        // destroyed activity as a key.
        instances.remove(this.activity);
        this.activity.X.b(this);
    }

    @Override
    public final void onCreate(LifecycleOwner owner) {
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
