/*
 * Runs the email login screen: it reads the email and password fields and checks the email through
 * the view model. When the email is valid, it asks the view model to sign in with those
 * credentials. Clicks on its four buttons, the forgot-password dialog result and the password
 * field's editor action all come back to this fragment. The binding holds the view model, so
 * login, signIn and viewModel work only while a view exists, and onViewDestroyed clears it.
 */
package com.quanoria.android.apps.auth.lib.android.ui.login

import actions.FragmentCallback

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope

import base.BaseFragment
import base.Screen
import base.ScreenView

import callbacks.CallbackAdapter

import credentials.Credentials
import credentials.EmailCredentials

import databinding.AuthFragmentLoginBinding

import events.FragmentActionCollector

import extensions.textValue

import kotlinx.coroutines.launch

import loginmodel.LoginViewModel
import loginmodel.LoginViewModelImpl
import loginmodel.PasswordActionListener

import results.setResultListener

import tracking.Tracking

class LoginFragment : BaseFragment<LoginViewModel>() {
    override val emitter: Screen
        get() = ScreenView("AuthLoginView")
    var binding: AuthFragmentLoginBinding? = null
    lateinit var observer: FragmentActionCollector

    override fun bindViewModel(event: Int) {
        viewLifecycleOwner.lifecycleScope.launch {
            observer.collect(event, this@LoginFragment)
        }
    }

    override fun onViewDestroyed() {
        binding = null
    }

    override fun onFirstViewCreated(savedInstanceState: Bundle?) {
        requireBinding().run {
            backButton.setOnClickListener(this@LoginFragment)
            loginButton.setOnClickListener(this@LoginFragment)
            forgotPasswordButton.setOnClickListener(this@LoginFragment)
            registerButton.setOnClickListener(this@LoginFragment)
        }

        setResultListener(
            "AuthForgotPasswordDialog",
            CallbackAdapter(CallbackAdapter(FragmentCallback(this, 29), 5), 3)
        )

        // The password field's editor action goes through a PasswordActionListener bound to this
        // fragment.
        requireBinding().passwordEditText.setOnEditorActionListener(PasswordActionListener(this, 0))
    }

    fun requireBinding(): AuthFragmentLoginBinding = requireNotNull(binding)

    /**
     * Resolved through requireBinding, so it throws IllegalArgumentException when no view exists.
     */
    override val viewModel: LoginViewModel
        get() = requireNotNull(requireBinding().viewModel)

    /**
     * The click is logged before validation, so attempts with an invalid email are tracked too.
     */
    fun login() {
        Tracking.logger().logEvent("CustomLoginClick", emptyMap())
        val email = requireBinding().emailEditText.textValue()
        val password = requireBinding().passwordEditText.textValue()
        // The password is not checked here, and when the email fails, the method returns without
        // signing in.
        if (!viewModel.validateEmail(email)) {
            return
        }
        signIn(EmailCredentials(email, password))
    }

    fun signIn(credentials: Credentials) {
        // Sign-in is handed to execute as a block instead of being called directly, so execute
        // decides how it runs.
        viewModel.execute {
            viewModel.signIn(credentials)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before bindViewModel, which reads this lateinit field.
        observer = FragmentActionCollector(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = AuthFragmentLoginBinding.inflate(
        inflater,
        container,
        false
    ).apply {
        viewModel = ViewModelProvider(
            viewModelStore,
            defaultViewModelProviderFactory,
            defaultViewModelCreationExtras
        )[LoginViewModelImpl::class]
    }
        .apply {
            // Lets the bound layout observe lifecycle-aware data only while the view lives.
            lifecycleOwner = viewLifecycleOwner
            binding = this
        }.root
}
