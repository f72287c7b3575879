/*
 * Shows the subscription paywall: annual and monthly plan containers, purchase, restore and
 * resolve buttons, a two-line cancellation note, a terms and privacy line with tappable links, and
 * a child fragment listing features. As in other screens, the binding and its BillingViewModel are
 * created in onCreateView and dropped in onDestroyBinding. Clicks on the five buttons and
 * containers reach onEvent, which logs an analytics event and then calls the matching BillingModel
 * action. The feature list is built only on first creation: a fixed remove-ads entry comes first,
 * followed by the features from the PaywallContent that billingManager produces.
 */
package com.quanoria.android.apps.billing.lib.android.ui.main

import aa.BaseFragment
import aa.DefaultScreenSpec
import aa.ScreenSpec
import aa.ScreenSize
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.core.text.parseAsHtml
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.commit
import androidx.lifecycle.ViewModelProvider
import com.quanoria.android.apps.gps.coordinates.R
import eb.Analytics
import ha.BillingBinding
import ia.BillingManager
import ja.FeatureItem
import ja.ManagerFeature
import ja.PaywallContent
import ma.ContextHelper
import sa.BillingFeaturesFragment
import sd.SubscriptionConfig
import ta.BillingModel
import ta.BillingViewModel
import zp.localizedString

class BillingFragment : BaseFragment<BillingModel>() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = DataBindingUtil.inflate<BillingBinding>(inflater, R.layout.billing_layout, container, false).also {
            it.viewModel = ViewModelProvider(this)[BillingViewModel::class.java]
            it.lifecycleOwner = viewLifecycleOwner
        }
        return requireBinding().root
    }

    var binding: BillingBinding? = null
    val contextHelper = ContextHelper()
    /**
     * Evaluated at construction, so BillingManager.instance must already be set before the
     * fragment is created, or construction throws.
     */
    val billingManager = requireNotNull(BillingManager.instance)

    fun requireBinding(): BillingBinding = requireNotNull(binding)

    override fun setupViews(savedInstanceState: Bundle?) {
        requireBinding().annualContainer.setOnClickListener(this)
        requireBinding().monthlyContainer.setOnClickListener(this)
        requireBinding().restoreButton.setOnClickListener(this)
        requireBinding().purchaseButton.setOnClickListener(this)
        requireBinding().resolveButton.setOnClickListener(this)
        // Joins the two localized strings with a newline, so they show as two lines in one view.
        requireBinding().featuresText.text =
            "${localizedString(R.string.cancelSubscriptionAnyTimeLong)}\n${localizedString(R.string.cancelFreeTrialDesc)}"
        requireBinding().termsText.apply {
            val helperContext = contextHelper.context
            // The aAndB format fills in two anchors, and parseAsHtml turns them into link spans.
            // LinkMovementMethod is needed so that tapping a span opens its link.
            text = helperContext
                .getString(
                    R.string.aAndB,
                    "<a href=\"https://legal.example/legal/terms/mygpscoordinates\">" +
                        helperContext.getString(R.string.termsOfUse) + "</a>",
                    "<a href=\"https://legal.example/legal/privacy/mygpscoordinates\">" +
                        helperContext.getString(R.string.privacyPolicy) + "</a>"
                ).parseAsHtml()
            movementMethod = LinkMovementMethod.getInstance()
            setLinksClickable(true)
        }
        // After recreation the fragment manager restores the child fragment itself, so adding it
        // again would create a duplicate.
        if (savedInstanceState == null) {
            childFragmentManager.commit {
                // This throws if SubscriptionConfig.instance has not been set.
                val context = requireNotNull(SubscriptionConfig.instance).appContext()
                // The paywall content is the only supported result type
                val state = when (val result = with(billingManager) { mExternalToSdkState(context) }) {
                    is PaywallContent -> result
                }
                // For example, if state.features holds two items, the list passed on has three,
                // with remove-ads at index 0.
                val features = buildList {
                    add(
                        FeatureItem(
                            context.getString(R.string.removeAds),
                            context.getString(R.string.enjoyAppUninterrupted),
                            ManagerFeature(R.drawable.ad_off_24px)
                        )
                    )
                    addAll(state.features)
                }
                // The child fragment receives the list under the "features" key in its arguments.
                add(R.id.fragmentContainer, BillingFeaturesFragment::class.java, bundleOf("features" to features))
            }
        }
    }

    override fun onEvent(id: Int) {
        // Any id other than these five is ignored. Each handled id logs its event before calling
        // the view model.
        when (id) {
            R.id.resolveButton -> {
                Analytics.log("BillingResolveButtonClick", emptyMap())
                viewModel().resolveBillingIssue()
            }
            R.id.restoreButton -> {
                Analytics.log("RestorePurchasesClick", emptyMap())
                viewModel().restorePurchases()
            }
            R.id.annualContainer -> {
                Analytics.log("AnnualPlanClick", emptyMap())
                viewModel().selectAnnualPlan()
            }
            R.id.monthlyContainer -> {
                Analytics.log("MonthlyPlanClick", emptyMap())
                viewModel().selectMonthlyPlan()
            }
            R.id.purchaseButton -> {
                Analytics.log("PurchaseClick", emptyMap())
                viewModel().purchase()
            }
        }
    }

    override fun onDestroyBinding() {
        binding = null
    }

    /**
     * Throws if called before onCreateView or after onDestroyBinding, since the view model is read
     * from the binding.
     */
    override fun viewModel(): BillingModel {
        return requireNotNull(requireBinding().viewModel)
    }

    override fun screenSpec(): ScreenSpec {
        return DefaultScreenSpec("BillingView", screenSize = ScreenSize.SmallScreenPortrait)
    }
}
