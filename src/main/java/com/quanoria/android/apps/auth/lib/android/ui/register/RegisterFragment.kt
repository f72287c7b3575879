/*
 * Collects an email and password and submits them as a registration request. Three paths lead to a
 * submit: the submit button, the keyboard Done action on the password field, and any fragment
 * result posted under the "AuthTermsDialog" key. All three end in submitRegistration, which logs
 * an analytics event and passes a RegistrationRequest to submitRegistrationRequest. The binding
 * exists only from onCreateView until onDestroyBinding, and requireBinding and viewModel throw
 * outside that window.
 */
package com.quanoria.android.apps.auth.lib.android.ui.register

import aa.BaseFragment
import aa.DefaultScreenSpec
import aa.ScreenSpec
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.setFragmentResultListener
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.quanoria.android.apps.gps.coordinates.R
import gj.submitRegistrationRequest
import h8.inputText
import k9.RegisterBinding
import kotlinx.coroutines.launch
import n9.RegistrationRequest
import s9.analytics
import x9.RegisterViewModel
import x9.RegisterViewModelImpl

class RegisterFragment : BaseFragment<RegisterViewModel>() {

    /**
     * Set in onCreateView and cleared in onDestroyBinding, so it is null whenever no view exists.
     */
    var binding: RegisterBinding? = null

    fun requireBinding(): RegisterBinding = requireNotNull(binding)

    override fun viewModel(): RegisterViewModel {
        // The view model is read from the binding, so it is only reachable while the binding
        // exists.
        return requireNotNull(requireBinding().viewModel)
    }

    override fun setupViews(savedInstanceState: Bundle?) {
        requireBinding().submitButton.setOnClickListener(this)

        observe(viewModel().events()) { }

        // Returning true marks the Done action as handled, and any other action returns false so
        // it keeps its default behaviour.
        requireBinding().passwordEditText.setOnEditorActionListener { v, actionId, _ ->
            when (actionId) {
                android.view.inputmethod.EditorInfo.IME_ACTION_DONE -> {
                    submitRegistration()
                    true
                }
                else -> false
            }
        }

        // Result of the terms dialog continues the registration
        setFragmentResultListener("AuthTermsDialog") { _, _ ->
            submitRegistration()
        }
    }

    override fun screenSpec(): ScreenSpec {
        return DefaultScreenSpec("AuthRegisterView")
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        binding = DataBindingUtil.inflate<RegisterBinding>(
            inflater, R.layout.auth_fragment_register, container, false
        ).apply {
            // The provider is scoped to the fragment, so a recreated view gets back the same
            // RegisterViewModelImpl instance.
            viewModel = ViewModelProvider(this@RegisterFragment)[RegisterViewModelImpl::class.java]
            lifecycleOwner = viewLifecycleOwner
        }
        return requireBinding().root
    }

    override fun onEvent(id: Int) {
        viewLifecycleOwner.lifecycleScope.launch {
            // Only the submit button id submits, and any other id launches a coroutine that does
            // nothing.
            if (id == R.id.submitButton) submitRegistration()
        }
    }

    override fun onDestroyBinding() {
        binding = null
    }

    fun submitRegistration() {
        analytics().log("CustomRegistrationClick", emptyMap())
        // Both fields are read at call time, so each submit sends whatever text the fields hold
        // right then.
        val envr = RegistrationRequest(
            requireBinding().emailEditText.inputText(), requireBinding().passwordEditText.inputText()
        )
        submitRegistrationRequest(this, envr)
    }
}
