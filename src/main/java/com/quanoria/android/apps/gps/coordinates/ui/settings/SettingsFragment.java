/*
 * Shows the preference screen from R.xml.preferences and wires its entries to click handling,
 * rescue-contact summaries and the remove-ads offer. onCreatePreferences does several things in
 * turn. It makes this fragment the click listener of each action entry, fills in the version
 * summary, reattaches the results of the two rescue input dialogs and sets whether the ads and
 * privacy entries are visible. Each click launches a PreferenceClickTask in the fragment's
 * lifecycle scope. Shared preference changes are observed between onResume and onPause and refresh
 * the rescue summaries and local storage. Ad state changes from the Firebase manager are received
 * between onCreate and onDestroy and update the remove-ads entry.
 */
package com.quanoria.android.apps.gps.coordinates.ui.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LifecycleOwnerKt;
import androidx.preference.Preference;

import com.quanoria.android.apps.gps.coordinates.R;
import com.quanoria.android.apps.lifecycle.manager.lib.android.LifecycleManager;

import ads.AdvertViewer;

import config.AdsConfig;

import dialogoptions.DialogOptions;

import dialogs.BaseDialog;
import dialogs.DialogResultListener;
import dialogs.InputDialog;

import durations.Durations;

import extensions.FragmentExtensions;

import firebase.FirebaseManager;

import intents.IntentGenerator;

import javax.inject.Inject;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.internal.Intrinsics;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

import settingsui.BaseSettingsFragment;
import settingsui.PreferenceClickTask;
import settingsui.RescueDialogListener;

import storage.LocalStorage;

import wear.WearManager;

public final class SettingsFragment extends BaseSettingsFragment implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener, FirebaseManager.FirebaseManagerListener {
    public static final int NO_REQUEST = 0;

    /**
     * These injected fields are read from onCreate onward, starting with firebaseManager right
     * after super.onCreate, so they must be set by then.
     */
    @Inject public WearManager wearManager;
    @Inject public LifecycleManager lifecycleManager;
    @Inject public FirebaseManager firebaseManager;
    @Inject public IntentGenerator intentGenerator;
    @Inject public AdsConfig adsConfig;
    @Inject public LocalStorage localStorage;
    @Inject public SharedPreferences sharedPreferences;
    @Inject public AdvertViewer advertViewer;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        firebaseManager.logScreenView("SettingsView", this);
        // Registration here is paired with removeListener in onDestroy, so the manager stops
        // calling onAdStateChanged on this fragment once it is destroyed.
        firebaseManager.addListener(this);
    }

    @Override
    public void onDestroy() {
        firebaseManager.removeListener(this);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unregistering here pairs with registering in onResume, so preference changes reach this
        // fragment only while it is resumed.
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        sharedPreferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onAdStateChanged() {
        updateRemoveAdsPreference();
    }

    @Override
    public void onSharedPreferenceChanged(@NonNull final SharedPreferences sharedPreferences, final String key) {
        // The changed key is ignored: any change refreshes both rescue summaries and reloads local
        // storage.
        updateRescueSummaries();

        localStorage.refresh();
    }

    @Override
    public boolean onPreferenceClick(@NonNull final Preference preference) {
        // The work runs in the lifecycle scope with DEFAULT start, so it is cancelled when the
        // fragment's lifecycle is destroyed; returning true marks the click as handled.
        BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(this), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new PreferenceClickTask(preference, this, null));
        return true;
    }

    @Override
    public void onCreatePreferences(@Nullable final Bundle savedInstanceState, @Nullable final String rootKey) {
        // This must run first, because findPreference finds nothing until the hierarchy is
        // inflated.
        setPreferencesFromResource(R.xml.preferences, rootKey);

        Preference preference = findPreference(FragmentExtensions.getString(R.string.settingsVersion, this));
        if (preference != null) {
            final StringBuilder builder = new StringBuilder();

            // For example, version name "2.1" and version code 45 give the summary "2.1 (45)".
            builder.append(lifecycleManager.getVersionName())
                    .append(" (")
                    .append(lifecycleManager.getVersionCode())
                    .append(")");

            preference.setSummary(builder.toString());
        }

        preference = findPreference(FragmentExtensions.getString(R.string.settingsContactUs, this));
        // Every lookup is null-checked, so an entry missing from the XML is skipped instead of
        // causing a crash.
        if (preference != null) { preference.setOnPreferenceClickListener(this); }

        preference = findPreference(FragmentExtensions.getString(R.string.settingsMoreApps, this));
        if (preference != null) { preference.setOnPreferenceClickListener(this); }

        preference = findPreference(FragmentExtensions.getString(R.string.settingsShareApp, this));
        if (preference != null) { preference.setOnPreferenceClickListener(this); }

        preference = findPreference(FragmentExtensions.getString(R.string.settingsRateUs, this));
        if (preference != null) { preference.setOnPreferenceClickListener(this); }

        preference = findPreference(FragmentExtensions.getString(R.string.settingsRescuePhoneNumber, this));
        if (preference != null) { preference.setOnPreferenceClickListener(this); }

        preference = findPreference(FragmentExtensions.getString(R.string.settingsRescueMessage, this));
        if (preference != null) { preference.setOnPreferenceClickListener(this); }

        preference = findPreference(FragmentExtensions.getString(R.string.settingsDeviceSettings, this));
        if (preference != null) { preference.setOnPreferenceClickListener(this); }

        preference = findPreference(FragmentExtensions.getString(R.string.settingsPrivacyPolicy, this));
        if (preference != null) { preference.setOnPreferenceClickListener(this); }

        preference = findPreference(FragmentExtensions.getString(R.string.settingsInstallAppOnWatch, this));
        if (preference != null) { preference.setOnPreferenceClickListener(this); }

        preference = findPreference(FragmentExtensions.getString(R.string.settingsRemoveAds, this));
        if (preference != null) { preference.setOnPreferenceClickListener(this); }

        preference = findPreference(FragmentExtensions.getString(R.string.settingsVersion, this));
        if (preference != null) { preference.setOnPreferenceClickListener(this); }

        preference = findPreference(FragmentExtensions.getString(R.string.settingsPrivacyOptions, this));
        if (preference != null) { preference.setOnPreferenceClickListener(this); }

        preference = findPreference(FragmentExtensions.getString(R.string.settingsDefaultMapZoomLevel, this));
        if (preference != null) { preference.setOnPreferenceClickListener(this); }

        // The summaries are filled in here once, because the change listener is registered only
        // later, in onResume.
        updateRescueSummaries();

        // Reconnect the rescue dialogs' results to their preference keys
        {
            final String preferenceKey = FragmentExtensions.getString(R.string.settingsRescueMessage, this);
            final String dialogTag = getDialogTag(preferenceKey);

            // The tag comes from getDialogTag, which is the same tag showRescueDialog shows the
            // dialog under, so the dialog's result is tied to this preference key.
            BaseDialog.Companion.setResultListener(this, dialogTag, new DialogResultListener(new RescueDialogListener(this, preferenceKey)));
        }

        {
            final String preferenceKey = FragmentExtensions.getString(R.string.settingsRescuePhoneNumber, this);
            final String dialogTag = getDialogTag(preferenceKey);

            BaseDialog.Companion.setResultListener(this, dialogTag, new DialogResultListener(new RescueDialogListener(this, preferenceKey)));
        }

        updateRemoveAdsPreference();

        preference = findPreference(FragmentExtensions.getString(R.string.settingsPrivacyOptions, this));
        // The privacy options entry is shown only when the advert viewer reports that privacy
        // options are required.
        if (preference != null) { preference.setVisible(getAdvertViewer().isPrivacyOptionsRequired()); }

        localStorage.refresh();
    }

    public void updateRescueSummaries() {
        Preference preference = findPreference(FragmentExtensions.getString(R.string.settingsRescuePhoneNumber, this));
        if (preference != null) {
            String summary = localStorage.getRescuePhoneNumber();
            // A value that was never stored comes back as null and is shown as the notSet string.
            preference.setSummary(summary == null ? FragmentExtensions.getString(R.string.notSet, this) : summary);
        }

        preference = findPreference(FragmentExtensions.getString(R.string.settingsRescueMessage, this));
        if (preference != null) {
            String summary = localStorage.getRescueMessage();
            preference.setSummary(summary == null ? FragmentExtensions.getString(R.string.notSet, this) : summary);
        }
    }

    public void updateRemoveAdsPreference() {
        final Preference preference = findPreference(FragmentExtensions.getString(R.string.settingsRemoveAds, this));
        // Both the remove-ads entry and its category must exist; if either is missing, nothing
        // changes.
        if (preference == null) { return; }

        final Preference keyPreference = findPreference(FragmentExtensions.getString(R.string.settingsRemoveAdsCategory, this));
        if (keyPreference == null) { return; }

        final AdvertViewer.AdState adState = getAdvertViewer().getAdState();

        // Disabled hides the whole category and Timed shows it with an hours summary. Any other
        // state leaves both the visibility and the summary as they were.
        if (Intrinsics.areEqual(adState, AdvertViewer.AdState.Disabled.INSTANCE)) {
            keyPreference.setVisible(false);
        } else if (adState instanceof AdvertViewer.AdState.Timed) {
            keyPreference.setVisible(true);

            final Context context = getContext();
            // The Timed duration is converted to hours and cast to int. If the fragment has no
            // context, the summary is cleared to null.
            preference.setSummary(context != null ? context.getString(R.string.watchAdAndRemoveAdsForNHours, (int) Durations.toHours(((AdvertViewer.AdState.Timed) adState).hours)) : null);
        }
    }

    public String getDialogTag(@NonNull final String key) {
        // The key is compared against the two rescue keys read from resources on each call; each
        // one gets its own fixed dialog tag.
        if (Intrinsics.areEqual(key, FragmentExtensions.getString(R.string.settingsRescueMessage, this))) { return "RescueMessageDialog"; }
        if (Intrinsics.areEqual(key, FragmentExtensions.getString(R.string.settingsRescuePhoneNumber, this))) { return "RescuePhoneNumberDialog"; }

        return "null";
    }

    /**
     * The stored value under the preference key becomes the dialog's default input, or null when
     * nothing is stored. The tag matches the one onCreatePreferences registered a result listener
     * for.
     */
    public static void showRescueDialog(@NonNull final SettingsFragment fragment, @NonNull final String preferenceKey, @NonNull final String dialogTitle, @NonNull final String dialogMessage, final int request) {
        final String dialogTag = fragment.getDialogTag(preferenceKey);
        final String defaultValue = fragment.sharedPreferences.getString(preferenceKey, null);

        InputDialog.Companion.show(fragment, dialogTag, dialogTitle, dialogMessage, defaultValue, request, null, DialogOptions.defaults(), 64);
    }

    public IntentGenerator getIntentGenerator() {
        return intentGenerator;
    }

    public AdvertViewer getAdvertViewer() {
        return advertViewer;
    }
}
