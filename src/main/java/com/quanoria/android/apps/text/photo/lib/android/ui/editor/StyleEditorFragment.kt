/*
 * Runs a screen that edits the styles of texts drawn on a DrawableViewImpl: the user selects
 * texts, picks a tool, and changes rotation, spacing, font or colour before saving or deleting the
 * style. Tool buttons set a tool mode on the view model, and observing toolMode calls
 * refreshToolVisibility, which shows the main buttons, the tool buttons or the slider, and opens
 * the font or colour dialog. Dialog results come back by DialogResultListener tag and are written
 * onto every selected text, marking the view as changed. Back presses and several buttons share
 * one cascade that leaves the tool first, then the selection, then asks about unsaved changes.
 * Style data is loaded once the root has laid out, or after the tutorial starts.
 */
package com.quanoria.android.apps.text.photo.lib.android.ui.editor

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.activity.addCallback
import androidx.core.os.bundleOf
import androidx.core.view.doOnLayout
import androidx.core.view.updateLayoutParams
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import analytics.FirebaseManager
import base.BaseFragment
import base.ScreenConfig
import com.quanoria.android.apps.gps.coordinates.R
import com.quanoria.android.apps.lifecycle.manager.lib.android.LifecycleManager
import com.quanoria.android.apps.text.photo.lib.android.ui.drawable.DrawableViewImpl
import databinding.FragmentStyleEditorBinding
import dialog.ConfirmationDialog
import dialog.DialogResultListener
import com.quanoria.android.apps.text.photo.lib.android.ui.editor.StaticTextResultListener
import editordialogs.ColorPickerDialog
import editordialogs.ColorPickerResultListener
import editordialogs.DynamicTextsResultListener
import editordialogs.FontDialog
import editordialogs.FontResultListener
import helper.LifecycleHelper
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import loader.StyleLoader
import navigation.NavigatorProvider
import preview.PreviewContainerHandler
import routing.Navigator
import styleeditor.StyleEditorViewModel
import styleeditor.StyleEditorViewModelImpl
import tutorial.TutorialController
import tutorial.TutorialManager
import utils.localizedString
import utils.showMessage

internal class StyleEditorFragment : BaseFragment<StyleEditorViewModel>() {

	/**
	 * Started in onStart; it is also passed to the preview container handler.
	 */
	private val lifecycleHelper = LifecycleHelper(this)
	/**
	 * Used both to start the tutorial and to apply the loaded step in loadStylesAndApply.
	 */
	private val tutorialManager = TutorialManager()

	/**
	 * Nullable backing field, set in onCreateView and cleared in releaseBinding; binding,
	 * drawableView and viewModel all read through it, so they throw once it is null.
	 */
	private var _binding: FragmentStyleEditorBinding? = null
	private lateinit var navigator: Navigator
	private lateinit var previewContainerHandler: PreviewContainerHandler

	private val binding: FragmentStyleEditorBinding
		get() = requireNotNull(_binding)

	private val drawableView: DrawableViewImpl
		get() = binding.drawableView

	/**
	 * The view model lives on the binding, so it is only reachable while the view exists.
	 */
	override val viewModel: StyleEditorViewModel
		get() = requireNotNull(binding.viewModel)

	override fun getScreenConfig(): ScreenConfig = ScreenConfig.Named("StyleEditorView")

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View {
		val dataBinding = FragmentStyleEditorBinding.inflate(inflater, container, false)
		// The provider is scoped to this fragment, so the same view model survives the view being
		// recreated.
		dataBinding.viewModel = ViewModelProvider(this).get(StyleEditorViewModelImpl::class.java)
		dataBinding.lifecycleOwner = viewLifecycleOwner
		_binding = dataBinding
		return binding.root
	}

	override fun setupViews(savedInstanceState: Bundle?) {

		// Must run before the handler below, which takes this navigator.
		navigator = NavigatorProvider.create(this)

		previewContainerHandler = PreviewContainerHandler(
			navigator,
			binding.previewContainer!!,
			null,
			lifecycleHelper
		)

		// Tracks an event when texts are selected, and clears the tool once nothing is selected,
		// so a slider or dialog mode never stays open without a target.
		drawableView.setOnTextSelectionChangeListener {
			if (drawableView.selectedTexts.isNotEmpty()) {
				FirebaseManager.trackEvent(FirebaseManager.EventType.Action, "PE_TextSelected")
			}
			if (drawableView.selectedTexts.isEmpty()) {
				viewModel.selectTool(null)
			}
			refreshToolVisibility()
		}

		// Style keys become a key-to-style map that the view uses for the texts it draws.
		drawableView.setTexts(viewModel.texts(), viewModel.styleKeys().associate { it.key to it.style })

		binding.addTextButton.setOnClickListener {
			refreshToolVisibility()
		}

		// Any emission closes the screen; the emitted value is not read.
		observe(viewModel.flow) {
			NavigatorProvider.get(this@StyleEditorFragment)?.close()
		}
		observe(viewModel.toolMode) {
			refreshToolVisibility()
		}

		binding.addDynamicTextButton.setOnClickListener {
			handleBackPressed(null)
		}
		// Each tool opens its mode, as refreshToolVisibility lays them out: 0 spacing, 1 font,
		// 2 rotation, 3 colour.
		binding.rotationButton.setOnClickListener {
			viewModel.selectTool(2)
		}
		binding.colorButton.setOnClickListener {
			viewModel.selectTool(3)
		}
		// Removed texts are hidden, as selectByKey shows them again.
		binding.removeTextButton.setOnClickListener {
			// After hiding, the selection is cleared and marked changed, so a later back press
			// asks about unsaved changes; notifying runs the selection listener above, which
			// resets the tool and refreshes the buttons.
			drawableView.selection.forEach { text ->
				text.visible = false
			}
			drawableView.selection.clear()
			drawableView.hasChanges = true
			drawableView.notifySelectionChanged()
			drawableView.updateSelection()
		}
		binding.spacingButton.setOnClickListener {
			viewModel.selectTool(0)
		}
		binding.doneSliderButton.setOnClickListener {
			handleBackPressed(null)
		}
		binding.fontButton.setOnClickListener {
			viewModel.selectTool(1)
		}
		binding.redoButton.setOnClickListener {
			handleBackPressed(null)
		}
		binding.closeButton.setOnClickListener {
			handleBackPressed(null)
		}
		binding.deleteStyleButton.setOnClickListener {
			ConfirmationDialog.show(
				this,
				"DeleteStyleDialog",
				message = localizedString(R.string.removeDesc, this),
				positiveText = localizedString(R.string.remove, this),
				negativeText = localizedString(R.string.cancel, this)
			)
		}
		binding.undoButton.setOnClickListener {
			handleBackPressed(null)
		}
		binding.saveButton.setOnClickListener {
			viewModel.applyTexts(drawableView.texts)
		}

		// Only user drags reach the view model, so the values set by refreshToolVisibility for
		// modes 0 and 2 are not sent back.
		binding.toolSlider.addOnChangeListener { _, value, fromUser ->
			if (fromUser) {
				viewModel.setSliderValue(value)
			}
		}

		DialogResultListener.listen(this, "ColorPickerDialog", ColorPickerResultListener { selectedColor: Int ->
			val drawableView = drawableView
			// Every selected text gets the colour; clearing the tool afterwards stops the refresh
			// from reopening the colour dialog, since mode 3 would show it again.
			drawableView.selection.forEach { text ->
				text.color = selectedColor
			}
			drawableView.hasChanges = true
			drawableView.updateSelection()
			viewModel.selectTool(null)
		})
		DialogResultListener.listen(this, "FontDialog", FontResultListener { selectedFont: Int ->
			val drawableView = drawableView
			drawableView.selection.forEach { text ->
				text.font = selectedFont
			}
			drawableView.hasChanges = true
			drawableView.updateSelection()
			viewModel.selectTool(null)
		})
		// A null name shows a message and adds nothing; otherwise the view model finds the text
		// and it is added with the current style map.
		DialogResultListener.listen(this, "StaticTextDialog", StaticTextResultListener { text: String?, _: Bundle ->
			if (text != null) {
				drawableView.addText(viewModel.findText(text), viewModel.styleKeys().associate { it.key to it.style })
			} else {
				showMessage(this, localizedString(R.string.nameCannotBeEmpty, this))
			}
		})

		DialogResultListener.listen(this, "DynamicTextsDialog", DynamicTextsResultListener { key: String ->
			drawableView.selectByKey(key)
		})

		DialogResultListener.listen(this, "UnsavedStylesChangesDialog", ConfirmationDialog.Companion.ActionListener { action, _ ->
			if (action == DialogResultListener.Action.Confirm) {
				viewModel.applyTexts(drawableView.texts)
			} else if (action == DialogResultListener.Action.Discard) {
				NavigatorProvider.get(this)?.close()
			}
		})

		DialogResultListener.listen(this, "DeleteStyleDialog", ConfirmationDialog.Companion.ActionListener { action, _ ->
			if (action == DialogResultListener.Action.Confirm) {
				viewModel.deleteStyle()
			}
		})

		// Waiting for layout lets the view have its size before styles are applied; a restored
		// state skips the load.
		binding.rootContainer.doOnLayout {
			if (savedInstanceState == null) {
				viewLifecycleOwner.lifecycleScope.launch {
					loadStylesAndApply()
				}
			}
		}

		// Passing this fragment ties the callback to its lifecycle, so it is removed when the
		// fragment is destroyed.
		requireActivity().onBackPressedDispatcher.addCallback(this) {
			handleBackPressed(this)
		}

		previewContainerHandler.addLayout(null)

	}

	/**
	 * Each press handles only the first matching case, for example a press with a tool open and
	 * texts selected only closes the tool. In the last case the callback is disabled before
	 * dispatching again, or the dispatcher would hand the press straight back to it.
	 */
	private fun handleBackPressed(callback: OnBackPressedCallback?) {
		when {
			viewModel.toolMode.value != null -> {
				viewModel.selectTool(null)
			}
			drawableView.selectedTexts.isNotEmpty() -> {
				drawableView.selection.clear()
				drawableView.notifySelectionChanged()
				drawableView.updateSelection()
			}
			drawableView.hasChanges -> {
				ConfirmationDialog.show(
					this,
					"UnsavedStylesChangesDialog",
					message = localizedString(R.string.youHaveUnsavedChanges, this),
					positiveText = localizedString(R.string.yesWant, this),
					negativeText = localizedString(R.string.discard, this)
				)
			}
			else -> {
				callback?.isEnabled = false
				activity?.onBackPressedDispatcher?.onBackPressed()
			}
		}
	}

	override fun onStart() {
		super.onStart()
		lifecycleHelper.start()
		// Only when the tutorial starts: waits for LifecycleManager to prepare the tutorial,
		// pauses 0.1 s, then loads and applies the step.
		if (tutorialManager.start("StyleEditorTutorial")) {
			viewLifecycleOwner.lifecycleScope.launch {
				requireNotNull(LifecycleManager.instance).forTutorial()
				delay(0.1.seconds)
				loadStylesAndApply()
			}
		}
	}

	/**
	 * Any failure (no style loaded, a result that is not a Step, or a failed apply) ends as a
	 * failed Result, which the callers ignore.
	 */
	private suspend fun loadStylesAndApply() = runCatching {
		val controller = tutorialManager
		val step = requireNotNull(StyleLoader.load(this@StyleEditorFragment)) as TutorialController.Step
		controller.apply(this@StyleEditorFragment, step, false).getOrThrow()
	}

	private fun refreshToolVisibility() {
		val mainButtons = listOf(
			binding.addTextButton,
			binding.addDynamicTextButton,
			binding.saveButton,
			binding.deleteStyleButton,
			binding.undoButton,
			binding.redoButton,
			binding.closeButton
		)
		val toolButtons = listOf(
			binding.rotationButton,
			binding.spacingButton,
			binding.fontButton,
			binding.colorButton,
			binding.removeTextButton
		)
		val sliderViews = listOf<View>(
			binding.doneSliderButton,
			binding.toolSlider
		)
		// Every group is hidden first, so each state below only has to show the views it needs.
		mainButtons.forEach {
			it.visibility = View.GONE
		}
		toolButtons.forEach {
			it.visibility = View.GONE
		}
		sliderViews.forEach {
			it.visibility = View.GONE
		}
		if (drawableView.selectedTexts.isNotEmpty()) {
			// Tools read the first selected text and the style of the current orientation,
			// landscape or portrait.
			val text = drawableView.selectedTexts.first()
			val style = if (context?.resources?.configuration?.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				text.styleLand
			} else {
				text.stylePort
			}
			when (viewModel.toolMode.value) {
				// Tool mode 2: slider from -180 to 180, rotated to fit the tool container
				2 -> {
					sliderViews.forEach {
						it.visibility = View.VISIBLE
					}
					binding.toolSlider.valueFrom = -180f
					binding.toolSlider.valueTo = 180f
					// A skew_fix of 0.5 puts the slider at 90.
					binding.toolSlider.value = (style.skew_fix * 180.0).toFloat()
					// The nested waits make sure all three views have sizes. With a tool container
					// height of 600, a top margin of 16 and a done button 48 high, the slider
					// length is 600 - 48 - 48 = 504. Width and height are swapped on the slider,
					// so its length runs along the container's height.
					binding.toolContainer.doOnLayout { toolContainer ->
						binding.sliderContainer?.doOnLayout { sliderContainer ->
							binding.doneSliderButton.doOnLayout { doneSliderButton ->
								val sliderLength = toolContainer.height -
									((sliderContainer.layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin ?: 0) * 3 -
									doneSliderButton.height
								val containerWidth = sliderContainer.width
								sliderContainer.updateLayoutParams {
									height = sliderLength
									width = containerWidth
								}
								binding.toolSlider.updateLayoutParams {
									height = containerWidth
									width = sliderLength
								}
							}
						}
					}
				}
				// Tool mode 0: slider from 0 to 100
				0 -> {
					sliderViews.forEach {
						it.visibility = View.VISIBLE
					}
					binding.toolSlider.valueFrom = 0f
					binding.toolSlider.valueTo = 100f
					// A spacing of 0.25 puts the slider at 25.
					binding.toolSlider.value = (style.spacing * 100.0).toFloat()
				}
				else -> {
					// Tool buttons stay visible in modes 1 and 3 and when no tool is chosen; modes
					// 1 and 3 also open their dialog.
					toolButtons.forEach {
						it.visibility = View.VISIBLE
					}
					when (viewModel.toolMode.value) {
						1 -> {
							val dialogArguments = bundleOf()
							if (isAdded) {
								val fragmentManager = parentFragmentManager
								// viewLifecycleOwner throws while no view exists, so the fragment
								// itself is the owner then.
								val owner = runCatching<LifecycleOwner> { viewLifecycleOwner }.getOrDefault(this)
								// An existing dialog with this tag is shown again instead of
								// adding a second instance.
								val dialog = fragmentManager.findFragmentByTag("FontDialog") as FontDialog?
								if (dialog != null) {
									dialog.show(fragmentManager, owner, "FontDialog")
								} else {
									FontDialog::class.java.getDeclaredConstructor().newInstance().apply {
										arguments = dialogArguments
										show(fragmentManager, owner, "FontDialog")
									}
								}
							}
						}
						3 -> {
							// The colour dialog starts from the first selected text's colour.
							val dialogArguments = bundleOf("color" to text.color)
							if (isAdded) {
								val fragmentManager = parentFragmentManager
								val owner = runCatching<LifecycleOwner> { viewLifecycleOwner }.getOrDefault(this)
								val dialog = fragmentManager.findFragmentByTag("ColorPickerDialog") as ColorPickerDialog?
								if (dialog != null) {
									dialog.show(fragmentManager, owner, "ColorPickerDialog")
								} else {
									ColorPickerDialog::class.java.getDeclaredConstructor().newInstance().apply {
										arguments = dialogArguments
										show(fragmentManager, owner, "ColorPickerDialog")
									}
								}
							}
						}
					}
				}
			}
		} else {
			// With no selection, only the main buttons show.
			mainButtons.forEach {
				it.visibility = View.VISIBLE
			}
		}
	}

	override fun releaseBinding() {
		_binding = null
	}

	internal companion object {

		const val defaultIndex = 0

	}

}
