/*
 * Shows the auth entry screen with register, login, terms and close buttons. Results from the
 * register and login screens and from the terms dialog all come back through EntryResultHandler
 * built on this fragment. The layout is data-bound, and its view model is scoped to the fragment.
 * The binding is the only holder of that view model, so viewModel works only while a view exists.
 * The action collector is created in onCreate and must exist before bindViewModel runs, and
 * navigateToDetails moves to the details screen with the chosen account.
 */
package com.quanoria.android.apps.auth.lib.android.ui.entry

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope

import base.BaseFragment
import base.Screen
import base.ScreenView

import bundles.bundleOf

import callbacks.CallbackAdapter

import com.quanoria.android.apps.gps.coordinates.R

import databinding.AuthFragmentEntryBinding

import dialogs.DialogResultAdapter

import entrymodel.EntryResultHandler
import entrymodel.EntryViewModel
import entrymodel.EntryViewModelImpl

import events.FragmentActionCollector

import extensions.navigateTo

import kotlinx.coroutines.launch

import loginmodel.ResultAdapter

import model.Account

import results.setResultListener

class EntryFragment : BaseFragment<EntryViewModel>() {
    override val emitter: Screen
        get() = ScreenView("AuthEntryView")
    var binding: AuthFragmentEntryBinding? = null
    /**
     * Set in onCreate, so reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var observer: FragmentActionCollector

    override val viewModel: EntryViewModel
        get() = requireNotNull(requireBinding().viewModel)

    override fun bindViewModel(event: Int) {
        viewLifecycleOwner.lifecycleScope.launch {
            observer.collect(event, this@EntryFragment)
        }
    }

    override fun onViewDestroyed() {
        binding = null
    }

    /**
     * Throws IllegalArgumentException when called before onCreateView or after onViewDestroyed has
     * cleared the binding.
     */
    fun requireBinding(): AuthFragmentEntryBinding = requireNotNull(binding)

    fun navigateToDetails(account: Account) {
        // The account travels in the navigation arguments under the key "account".
        navigateTo(
            R.id.action_entryFragment_to_detailsFragment,
            bundleOf("account" to account)
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        observer = FragmentActionCollector(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = AuthFragmentEntryBinding.inflate(
        inflater,
        container,
        false
    ).apply {
        // Keyed by class in the fragment's own store, so the same instance outlives view
        // recreation.
        viewModel = ViewModelProvider(
            viewModelStore,
            defaultViewModelProviderFactory,
            defaultViewModelCreationExtras
        )[EntryViewModelImpl::class]
    }
        .apply {
            lifecycleOwner = viewLifecycleOwner
            binding = this
        }.root

    override fun onFirstViewCreated(savedInstanceState: Bundle?) {
        requireBinding().run {
            registerButton.setOnClickListener(this@EntryFragment)
            loginButton.setOnClickListener(this@EntryFragment)
            termsButton.setOnClickListener(this@EntryFragment)
            closeButton.setOnClickListener(this@EntryFragment)

            // The dividers take the label's default text colour, so they always match the text
            // under whatever theme applies.
            val colorOnSurface = textView.textColors.defaultColor
            dividerStart.setBackgroundColor(colorOnSurface)
            dividerEnd.setBackgroundColor(colorOnSurface)
        }

        // Each key is the name of the screen or dialog whose result it receives, and all three
        // route into an EntryResultHandler tied to this fragment.
        setResultListener("AuthRegisterView", ResultAdapter(EntryResultHandler(this, 0), 4))
        setResultListener("AuthLoginView", ResultAdapter(EntryResultHandler(this, 1), 0))
        setResultListener(
            "AuthTermsDialog",
            CallbackAdapter(DialogResultAdapter(EntryResultHandler(this, 2), 2), 3)
        )

        // Hide the keyboard if a view still holds focus.
        activity?.let { activity ->
            activity.currentFocus?.let { currentFocus ->
                requireNotNull(activity.getSystemService(InputMethodManager::class.java))
                    .hideSoftInputFromWindow(currentFocus.windowToken, 0)
            }
        }
    }
}
