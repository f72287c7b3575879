/*
 * On creation, reads the account from the AuthSession returned by Dependencies.get() and navigates
 * at once. A non-null account goes with the details action under the key "account"; a null one
 * leads to the entry action.
 */
package com.quanoria.android.apps.auth.lib.android.ui.navigate;

import android.os.Bundle;

import androidx.core.os.BundleKt;
import androidx.fragment.app.Fragment;

import com.quanoria.android.apps.gps.coordinates.R;

import di.Dependencies;

import kotlin.Pair;

import model.Account;

import navigation.Navigator;

import session.AuthSession;

public final class AuthNavigateFragment extends Fragment {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Account account = ((AuthSession) Dependencies.get()).account;

        if (account != null) {
            Navigator.navigate(this, R.id.action_authNavigateFragment_to_detailsFragment, BundleKt.g(new Pair<>("account", account)));
            // Returning here stops the entry navigation from also running.
            return;
        }

        Navigator.navigate(this, R.id.action_authNavigateFragment_to_entryFragment, BundleKt.f());
    }
}
