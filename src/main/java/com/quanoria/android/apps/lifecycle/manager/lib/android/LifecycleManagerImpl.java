/*
 * Watches the application's activities to run app-start listeners in priority order. The
 * constructor reads the version and app-id metadata, then registers itself for the application's
 * activity callbacks and as an observer through processLifecycle. onActivityCreated records each
 * FragmentActivity weakly and notifies the activity listeners. onStart finds the current activity,
 * sorts the registered listeners and asks each in turn until one returns something other than
 * NoAction. A DisplayingDataWithPendingResult answer opens an AppStartSession stored as
 * pendingAppStart; while that session's activity stays current, later starts are skipped, and each
 * skip logs its reason.
 */
package com.quanoria.android.apps.lifecycle.manager.lib.android;

import lambdas.SharedCallback;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.lifecycle.LifecycleOwner;

import results.ResultFactory;

import appstart.ActivityCreatedListener;
import appstart.AppStartResult;
import appstart.AppStartSession;
import appstart.ChainedStartListenerOptions;
import appstart.LifecycleManager;
import appstart.OnAppStartListener;
import appstart.StartListenerOptions;

import comparators.IndexedComparator;

import compat.PackageInfoApi28;

import j$.time.Clock;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;

import runtime.FailedResult;
import runtime.NullChecks;
import runtime.ValuePair;
import runtime.ValueTriple;

import collections.ArrayOps;
import collections.CollectionOps;

import iterables.IterableOps;

import datetime.Timestamp;

import wrappers.WrappedAppStartListener;

public final class LifecycleManagerImpl implements LifecycleManager, Application.ActivityLifecycleCallbacks, DefaultLifecycleObserver {
    public static LifecycleManagerImpl instance;
    /**
     * ActivityCreatedListener entries, called in insertion order for each created
     * FragmentActivity.
     */
    public final LinkedHashSet activityListeners;
    /**
     * Weakly tracks created FragmentActivity instances; getCurrentActivity picks from these.
     */
    public final LifecycleHolderImpl activityObservers;
    /**
     * Pairs of a wrapped listener and its options, kept in registration order; onStart sorts them
     * with IndexedComparator before use.
     */
    public final LinkedHashSet appStartListeners;
    /**
     * Handed to every AppStartSession; while any owner in it is still alive, onStart runs no
     * listeners.
     */
    public final LifecycleHolderImpl appStartObservers;
    public final String appId;
    public final Context context;
    public final boolean debuggable;
    /**
     * Session awaiting completion; onStart clears it unless it belongs to the activity that is
     * current at that moment.
     */
    public AppStartSession pendingAppStart;
    public final ProcessLifecycleOwner processLifecycle;
    /**
     * When true, the next onStart is skipped and the flag is reset, so it applies to a single
     * start.
     */
    public boolean startCanceled;
    public final long versionCode;
    public final String versionName;

    /**
     * Keeps only the alive owners that are FragmentActivity and lets elementOrNull choose the
     * result, which is null when none remain.
     */
    public final FragmentActivity getCurrentActivity() {
        LifecycleHolderImpl lifecycleHolderImpl = this.activityObservers;
        Iterable aliveOwners = lifecycleHolderImpl.getAliveOwners();
        ArrayList arrayList = new ArrayList<>();
        for (Object obj : aliveOwners) {
            if (obj instanceof FragmentActivity) {
                arrayList.add(obj);
            }
        }
        return (FragmentActivity) CollectionOps.elementOrNull(arrayList);
    }

    /**
     * The range check is a negated inclusive test, so NaN, which fails both comparisons, is
     * rejected too: 0.0 and 1.0 pass, while -0.1 and 1.01 throw.
     */
    public final void addOnAppStartListener(OnAppStartListener onAppStartListener, StartListenerOptions options) {
        NullChecks.checkParameter(onAppStartListener, "onAppStartListener");
        double priority = options.getPriority();
        if (!(priority >= 0.0 && priority <= 1.0)) {
            throw new IllegalArgumentException("Priority has to be between 0 and 1");
        }
        WrappedAppStartListener wrappedListener = new WrappedAppStartListener(onAppStartListener);
        this.appStartListeners.add(new ValuePair(wrappedListener, options));
    }

    @Override
    public final void onCreate(LifecycleOwner owner) {
    }

    public LifecycleManagerImpl(Application application) throws PackageManager.NameNotFoundException {
        Context applicationContext = application.getApplicationContext();
        NullChecks.checkValue(applicationContext, "getApplicationContext(...)");
        this.context = applicationContext;
        PackageManager packageManager = applicationContext.getPackageManager();
        Context context = this.context;
        PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
        NullChecks.checkValue(packageInfo, "getPackageInfo(...)");
        int i = Build.VERSION.SDK_INT;
        // From API 28 the long version code is read through a helper; older versions widen the int
        // versionCode field.
        this.versionCode = i >= 28 ? PackageInfoApi28.getLongVersionCode(packageInfo) : packageInfo.versionCode;
        String str = null;
        Object versionNameResult;
        // Any throwable from this second lookup becomes a failure result, which leaves versionName
        // null instead of failing construction.
        try {
            PackageManager versionPackageManager = this.context.getPackageManager();
            Context versionContext = this.context;
            PackageInfo versionPackageInfo = versionPackageManager.getPackageInfo(versionContext.getPackageName(), 0);
            NullChecks.checkValue(versionPackageInfo, "getPackageInfo(...)");
            versionNameResult = versionPackageInfo.versionName;
        } catch (Throwable th) {
            versionNameResult = ResultFactory.failureOf(th);
        }
        this.versionName = (String) (versionNameResult instanceof FailedResult ? str : versionNameResult);
        this.debuggable = (this.context.getApplicationInfo().flags & 2) != 0;
        Context metaContext = this.context;
        NullChecks.checkParameter(metaContext, "<this>");
        Object appIdResult;
        // A null metaData bundle throws and becomes a failure, and a missing key returns null; in
        // both cases foundAppId is null and construction fails with IllegalArgumentException.
        try {
            appIdResult = metaContext.getPackageManager().getApplicationInfo(metaContext.getPackageName(), 128).metaData.getString("com.quanoria.android.apps.lifecycle.manager.lib.android.APP_ID");
        } catch (Throwable metaError) {
            appIdResult = ResultFactory.failureOf(metaError);
        }
        String foundAppId = (String) (appIdResult instanceof FailedResult ? str : appIdResult);
        if (foundAppId == null) {
            throw new IllegalArgumentException("Required value was null.".toString());
        }
        this.appId = foundAppId;
        this.processLifecycle = ProcessLifecycleOwner.c0;
        this.appStartListeners = new LinkedHashSet();
        this.activityListeners = new LinkedHashSet();
        this.activityObservers = new LifecycleHolderImpl();
        this.appStartObservers = new LifecycleHolderImpl();
        new LifecycleHolderImpl();
        // Registration happens only after every field is assigned, so callbacks that arrive later
        // find the manager fully set up.
        application.registerActivityLifecycleCallbacks(this);
        this.processLifecycle.Z.addObserver(this);
    }

    @Override
    public final void onActivityCreated(Activity activity, Bundle bundle) {
        FragmentActivity fragmentActivity;
        NullChecks.checkParameter(activity, "activity");
        // Activities that are not FragmentActivity are ignored entirely, by the tracking and by
        // the activity listeners alike.
        if (activity instanceof FragmentActivity) {
            fragmentActivity = (FragmentActivity) activity;
        } else {
            fragmentActivity = null;
        }
        if (fragmentActivity == null) {
            return;
        }
        LifecycleHolderImpl lifecycleHolderImpl = this.activityObservers;
        // The holder is attached as an observer only when add reports a new entry; its onDestroy
        // later detaches it and prunes the entry.
        if (lifecycleHolderImpl.observers.add(new WeakReference<>(fragmentActivity))) {
            fragmentActivity.getLifecycle().addObserver(lifecycleHolderImpl);
        }
        for (Object listener : this.activityListeners) {
            ((ActivityCreatedListener) listener).onActivityCreated(fragmentActivity);
        }
    }

    /**
     * This and the other activity callbacks below only check their arguments; removal of destroyed
     * activities relies on the holder's per-activity observer.
     */
    @Override
    public final void onActivityDestroyed(Activity activity) {
        NullChecks.checkParameter(activity, "activity");
    }

    @Override
    public final void onActivityPaused(Activity activity) {
        NullChecks.checkParameter(activity, "activity");
    }

    @Override
    public final void onActivityResumed(Activity activity) {
        NullChecks.checkParameter(activity, "activity");
    }

    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        NullChecks.checkParameter(activity, "activity");
        NullChecks.checkParameter(bundle, "outState");
    }

    @Override
    public final void onActivityStarted(Activity activity) {
        NullChecks.checkParameter(activity, "activity");
    }

    @Override
    public final void onActivityStopped(Activity activity) {
        NullChecks.checkParameter(activity, "activity");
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
    public final void onStop(LifecycleOwner owner) {
    }

    /**
     * Checks in order: a pending session for the current activity, the one-shot cancel flag, a
     * current activity, and any alive app-start observer owner; the first one that blocks produces
     * the message logged at the end.
     */
    @Override
    public final void onStart(LifecycleOwner owner) {
        String str;
        AppStartSession pending;
        ValueTriple selected;
        // If a session is pending for activity A while B is current, the values are unequal, so
        // the else branch drops the session and the start can go on.
        if ((pending = this.pendingAppStart) != null && NullChecks.areEqual(pending.activity, getCurrentActivity())) {
            str = ArrayOps.joinToString(new Object[]{"Not calling app start - previous app start not finished"}, " ", 62);
        } else {
            this.pendingAppStart = null;
            if (this.startCanceled) {
                this.startCanceled = false;
                str = ArrayOps.joinToString(new Object[]{"Not calling app start - next app start canceled"}, " ", 62);
            } else {
                FragmentActivity currentActivity = getCurrentActivity();
                if (currentActivity == null) {
                    str = ArrayOps.joinToString(new Object[]{"Not calling app start - no current activity"}, " ", 62);
                } else {
                    LifecycleHolderImpl lifecycleHolderImpl = this.appStartObservers;
                    // Listeners run only when no owner in appStartObservers is alive; each new
                    // session receives this same holder.
                    if (lifecycleHolderImpl.getAliveOwners().isEmpty()) {
                        IndexedComparator comparator = new IndexedComparator(10);
                        // Sorted once per start; the same sorted iterable is reused below for the
                        // position checks.
                        Iterable iterable = (Iterable) CollectionOps.sortedWith(this.appStartListeners, comparator);
                        Iterator it = iterable.iterator();
                        // the first listener that does not answer NoAction handles the app start
                        while (true) {
                            if (!it.hasNext()) {
                                selected = null;
                                break;
                            }
                            ValuePair pair = (ValuePair) it.next();
                            // A new session is built for each listener tried, so the session kept
                            // in selected belongs to the listener that acted.
                            AppStartSession session = new AppStartSession(currentActivity, lifecycleHolderImpl);
                            AppStartResult result = ((OnAppStartListener) pair.first).onAppStart(currentActivity, session.handle);
                            Object[] objArr = new Object[4];
                            objArr[0] = "executing";
                            objArr[1] = pair.first;
                            objArr[2] = "with result";
                            objArr[3] = result;
                            Log.d("sample_lifecycle_lib", ArrayOps.joinToString(objArr, " ", 62));
                            // Stops at the first result other than NoAction; if every listener
                            // returns NoAction, selected stays null.
                            if (AppStartResult.NoAction != result) {
                                selected = new ValueTriple(pair.first, result, session);
                                break;
                            }
                        }
                        // Only DisplayingDataWithPendingResult sets up a pending session; any
                        // other result, or none, leads to the return further down without storing
                        // one.
                        if (selected != null && selected.second == AppStartResult.DisplayingDataWithPendingResult) {
                            Iterable iterable2 = (Iterable) iterable;
                            int listenerCount = IterableOps.sizeOrDefault(iterable2, 10);
                            ArrayList arrayList = new ArrayList<>(listenerCount);
                            Iterator it2 = iterable2.iterator();
                            while (true) {
                                if (!it2.hasNext()) {
                                    break;
                                }
                                arrayList.add((OnAppStartListener) ((ValuePair) it2.next()).first);
                            }
                            // Position of the selected listener in the sorted order, for example 1
                            // when it is the second of three.
                            int indexOf = arrayList.indexOf(selected.first);
                            // chained listeners placed after the selected one run once it finishes
                            ArrayList arrayList2 = new ArrayList<>();
                            for (Object obj : iterable) {
                                int i = 0;
                                Object candidate = obj;
                                Object candidateListener = ((ValuePair) candidate).first;
                                int candidateCount = IterableOps.sizeOrDefault(iterable, 10);
                                ArrayList arrayList3 = new ArrayList<>(candidateCount);
                                Iterator it3 = iterable.iterator();
                                while (it3.hasNext()) {
                                    arrayList3.add((OnAppStartListener) ((ValuePair) it3.next()).first);
                                }
                                // A listener qualifies when it sorts after the selected one and
                                // was registered with ChainedStartListenerOptions; with A, B and C
                                // sorted and B selected, only C can qualify, and only if its
                                // options are chained.
                                if (arrayList3.indexOf(candidateListener) > indexOf && (((ValuePair) candidate).second instanceof ChainedStartListenerOptions)) {
                                    i = 1;
                                }
                                if (i != 0) {
                                    arrayList2.add(obj);
                                }
                            }
                            int remainingCount = IterableOps.sizeOrDefault(arrayList2, 10);
                            ArrayList arrayList4 = new ArrayList<>(remainingCount);
                            Iterator it4 = arrayList2.iterator();
                            while (it4.hasNext()) {
                                arrayList4.add((OnAppStartListener) ((ValuePair) it4.next()).first);
                            }
                            AppStartSession session = (AppStartSession) selected.third;
                            // The session gets a finish callback bound to this manager and a
                            // mutable copy of the chained listeners before start; storing it in
                            // pendingAppStart makes later starts for the same activity skip.
                            SharedCallback onFinished = new SharedCallback(this, 14);
                            session.onFinished = onFinished;
                            session.pendingListeners = CollectionOps.toMutableList(arrayList4);
                            session.start();
                            this.pendingAppStart = session;
                            return;
                        }
                        Timestamp.Companion.getClass();
                        Timestamp.Companion.getClass();
                        NullChecks.checkValue(Clock.systemUTC().instant(), "systemUTC().instant()");
                        return;
                    }
                    StringBuilder sb = new StringBuilder();
                    sb.append("Not calling app start cause its cancelled by lifecycles - ");
                    // The alive owners are appended so the log shows which lifecycles blocked the
                    // start.
                    sb.append(lifecycleHolderImpl.getAliveOwners());
                    str = ArrayOps.joinToString(new Object[]{sb.toString()}, " ", 62);
                }
            }
        }
        // Only the blocked paths reach this log; the paths that run listeners return before it.
        Log.d("sample_lifecycle_lib", str);
    }
}
