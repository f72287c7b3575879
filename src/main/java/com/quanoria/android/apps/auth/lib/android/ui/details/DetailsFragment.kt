/*
 * Shows an account's details screen: it inflates a data-bound layout, attaches a view model scoped
 * to the fragment, and wires its two buttons and a delete-account dialog result back to itself. It
 * also hosts a nested screen that the auth config picks for that account. The binding is the only
 * holder of the view model, so viewModel and onFirstViewCreated work only while a view exists, and
 * onViewDestroyed clears it. Event collection runs in the view's lifecycle scope, so it stops with
 * the view.
 */
package com.quanoria.android.apps.auth.lib.android.ui.details

import actions.FragmentCallback

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.commit
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope

import auth.AuthHelper

import base.BaseFragment
import base.Screen
import base.ScreenView

import callbacks.CallbackAdapter

import com.quanoria.android.apps.gps.coordinates.R

import config.AuthSettings

import credentials.CredentialsClient

import databinding.AuthFragmentDetailsBinding

import detailsmodel.DetailsViewModel
import detailsmodel.DetailsViewModelImpl

import events.ActionCollector
import events.Events

import extensions.toPublicAccount

import host.ActivityHost

import kotlinx.coroutines.launch

import results.setResultListener

import setup.SetupTask

import store.LocalStore

class DetailsFragment : BaseFragment<DetailsViewModel>() {
    override val emitter: Screen
        get() = ScreenView("AuthDetailsView")
    var binding: AuthFragmentDetailsBinding? = null
    val helper = ActionCollector(14)

    /**
     * Reads through the binding, so calling this before onCreateView or after onViewDestroyed
     * throws IllegalArgumentException.
     */
    override val viewModel: DetailsViewModel
        get() = requireNotNull(requireNotNull(binding).viewModel)

    override fun bindViewModel(event: Int) {
        // Launched in the view lifecycle scope, so collection is cancelled when the view is
        // destroyed, not only when the fragment is.
        viewLifecycleOwner.lifecycleScope.launch {
            helper.collect(event, this@DetailsFragment)
        }
    }

    override fun onViewDestroyed() {
        binding = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Events.ensureInitialized()
        // Fails at once with IllegalArgumentException when no auth config is set, instead of later
        // in onFirstViewCreated.
        requireNotNull(AuthSettings.config)

        // Constructed only for their side effects.
        AuthHelper(0)
        ActivityHost(requireActivity())
        LocalStore()
        CredentialsClient(this)
        SetupTask(19)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = AuthFragmentDetailsBinding.inflate(
        inflater,
        container,
        false
    ).apply {
        // Keyed by class in the fragment's own store, so the same instance outlives view
        // recreation and configuration changes.
        viewModel = ViewModelProvider(
            viewModelStore,
            defaultViewModelProviderFactory,
            defaultViewModelCreationExtras
        )[DetailsViewModelImpl::class]
    }
        .apply {
            // Lets bound lifecycle-aware data update the layout only while this view lives.
            lifecycleOwner = viewLifecycleOwner
            binding = this
        }.root

    override fun onFirstViewCreated(savedInstanceState: Bundle?) {
        requireNotNull(binding).run {
            primaryButton.setOnClickListener(this@DetailsFragment)
            secondaryButton.setOnClickListener(this@DetailsFragment)
        }

        setResultListener(
            "AuthDeleteAccountDialog",
            CallbackAdapter(CallbackAdapter(FragmentCallback(this, 26), 4), 3)
        )

        // The config maps the account's public form to a fragment class and its arguments, and the
        // pair is destructured here.
        val (fragmentClass, args) = requireNotNull(AuthSettings.config)
            .detailsScreen(viewModel.account.value.toPublicAccount())

        // The nested screen belongs to this fragment's own manager, so it goes and comes back with it.
        childFragmentManager.commit {
            setReorderingAllowed(true)
            add(R.id.nestedFragmentContainer, fragmentClass.java, args)
        }
    }
}
