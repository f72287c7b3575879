/*
 * Shows a swipeable pager of text styles over a photo or camera preview and returns the chosen
 * photo's path plus the selected style's id to the caller. Styles from the view model rebuild the
 * pager, and page changes update the style name label. Taps become view-model events. Photos come
 * back through onFileResult: gallery picks replace the previewed file in the arguments, while
 * camera shots end the screen with a result. The view model is read through the binding, so
 * anything that uses the binding or the view model must run between onCreateView and releaseViews.
 */
package com.quanoria.android.apps.text.photo.lib.android.ui.preview

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.withStarted
import androidx.viewpager2.widget.ViewPager2
import base.BaseFragment
import base.ScreenInfo
import camera.FileResultListener
import camera.PhotoCaptureHandler
import camera.PreviewContainerHandler
import com.quanoria.android.apps.gps.coordinates.R
import com.quanoria.android.apps.lifecycle.manager.lib.android.LifecycleManager
import databinding.TextPhotoFragmentStylePreviewBinding
import dialogs.TextInputDialog
import dialogs.TextInputResultListener
import extensions.findNavControllerOrNull
import extensions.findSettingsProvider
import guide.TutorialAnchors
import helpers.LifecycleHelper
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import messages.showMessage
import messages.stringOf
import preview.StylePreviewViewModel
import preview.StylePreviewViewModelImpl
import preview.StylesPagerAdapter
import results.deliverResult
import settings.SettingsProvider
import styles.PreviewState
import styles.Style
import tutorial.TutorialHelper
import java.io.File

class StylePreviewFragment : BaseFragment<StylePreviewViewModel>(), FileResultListener {
    /**
     * Assigned in setupViews, so it must not be read before that.
     */
    private lateinit var settingsProvider: SettingsProvider
    /**
     * Created in setupViews; updateSelectedFile uses it, so that call is only valid after
     * setupViews has built it.
     */
    private lateinit var previewContainerHandler: PreviewContainerHandler
    private var viewBinding: TextPhotoFragmentStylePreviewBinding? = null
    /**
     * The same helper is shared with previewHandler and previewContainerHandler.
     */
    private val lifecycleHelper = LifecycleHelper(this)
    private val previewHandler = PhotoCaptureHandler(this, lifecycleHelper)
    private val tutorialHelper = TutorialHelper()

    /**
     * Throws before onCreateView and after releaseViews, when viewBinding is null.
     */
    val binding: TextPhotoFragmentStylePreviewBinding
        get() = requireNotNull(viewBinding)

    /**
     * Taken from the binding, so it fails whenever the binding does.
     */
    override val viewModel: StylePreviewViewModel
        get() = requireNotNull(binding.viewModel)

    override fun screenInfo() = ScreenInfo.Named("StylePreviewView")

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val inflated = TextPhotoFragmentStylePreviewBinding.inflate(inflater, container, false)
        // ViewModelProvider(this) scopes the view model to the fragment, so it outlives a
        // recreated view and keeps the saved pager position.
        inflated.viewModel = ViewModelProvider(this)[StylePreviewViewModelImpl::class.java]
        inflated.lifecycleOwner = viewLifecycleOwner
        viewBinding = inflated
        return binding.root
    }

    override fun setupViews(savedInstanceState: Bundle?) {
        previewHandler.listener = this
        // The label is given the same drawable object as previewScreen, so the alpha set on it
        // applies to both. An alpha of 100 out of 255 is about 39% opacity.
        binding.textStyleName.background = binding.previewScreen.background
        binding.textStyleName.background.alpha = 100
        binding.previewScreen.background.alpha = 100
        binding.buttonsContainer.background.alpha = 100
        binding.cancelButton.background.alpha = 100
        binding.changeCameraModeButton.background.alpha = 100
        binding.deleteStyleButton.background.alpha = 100

        settingsProvider = findSettingsProvider(this)
        previewContainerHandler = PreviewContainerHandler(
            settingsProvider,
            binding.previewContainer!!,
            binding.dimmer,
            lifecycleHelper
        )
        observe(viewModel.styles) {
            // The old adapter is cleared before a new one is built from the new list.
            binding.stylesPager.adapter = null
            binding.stylesPager.adapter = StylesPagerAdapter(this, it, viewModel.dynamicDataBundle.bundle)
            viewLifecycleOwner.lifecycleScope.launch {
                // Let the pager pick up the new adapter before restoring the position
                delay(1)
                // This is the index that savePosition stored before the view was torn down.
                val stylePosition =
                    viewModel.currentPosition.value

                binding.stylesPager.setCurrentItem(stylePosition, false)
                // The name is read from currentItem instead of stylePosition because ViewPager2
                // clamps the index. For example, a saved position of 5 with 3 styles shows item 2.
                val name = viewModel.styles.value.getOrNull(binding.stylesPager.currentItem)?.name
                binding.textStyleName.text = name
            }
        }
        binding.stylesPager.c.a.add(object : ViewPager2.OnPageChangeCallback() {
            // getOrNull leaves the label null for a position that is outside the current list.
            override fun c(position: Int) {
                val name = viewModel
                    .styles.value
                    .getOrNull(position)?.name
                binding.textStyleName.text = name
            }
        })

        binding.changeCameraModeButton.setOnClickListener {
            viewModel.onEvent(ChangeCameraModeClicked)
        }
        observe(viewModel.editStyleEvents) {

            openStyleEditor(it)
        }
        binding.previewScreen.setOnClickListener {
            viewModel.onEvent(TakePhotoClicked)
        }
        binding.buttonsContainer.setOnClickListener {
            viewModel.onEvent(SelectPhotoFromGalleryClicked)
        }
        binding.cancelButton.setOnClickListener {
            viewModel.onEvent(CancelClicked)
        }

        binding.deleteStyleButton.setOnClickListener {
            viewModel.onEvent(DeleteClicked)
        }
        observe(viewModel.tutorialEvents) {
            // Waits until the LifecycleManager reports started. It throws if no instance exists.
            requireNotNull(LifecycleManager.instance).awaitStarted()
            if (tutorialHelper.shouldShow("StylePreviewTutorial")) {
                runTutorial()
            }
        }
        if (savedInstanceState == null) viewLifecycleOwner.lifecycleScope.launch { updateSelectedFile() }
        binding.takePhotoButton.setOnClickListener {
            viewLifecycleOwner.lifecycleScope.launch {
                previewHandler.capture(viewModel.dynamicDataBundle.data)
            }
        }
        binding.cameraImageButton.setOnClickListener {

            requestFlow<String, Unit>(RequestName.GALLERY)
        }
        // A non-null name, even a blank one, is passed to the view model. Only null shows the
        // error message.
        TextInputDialog.setResultListener(
            this,
            "PhotoStyleNameDialog",
            TextInputResultListener { name: String?, _: Bundle ->
                if (name != null)
                    viewModel.setStyleName(name)
                else showMessage(
                    this,
                    stringOf(R.string.nameCannotBeEmpty, this)
                )
            }
        )
        updateSelectedFile()
    }

    /**
     * A missing tutorial anchor, or a failure in show, becomes a failed Result instead of an
     * exception.
     */
    private suspend fun runTutorial(): Result<Unit> = runCatching {
        val anchor = requireNotNull(
            TutorialAnchors.find(this)
        )
        tutorialHelper.show(this, anchor, false).getOrThrow()
    }

    fun updateSelectedFile() {
        // The as? cast turns a missing or non-File argument into null.
        previewContainerHandler.setFile(requireArguments().get("selectedFile") as? File)
        binding.cameraImageButton.setImageResource(
            if (previewContainerHandler.state is PreviewState.Image) {
                binding.changeCameraModeButton.visibility = View.GONE
                R.drawable.photo_camera_36px
            } else {
                binding.changeCameraModeButton.visibility = View.VISIBLE
                R.drawable.photo_library_36px
            }
        )
        // The view model is notified only after the preview state and the icon have been updated.
        viewModel.onPreviewUpdated()
    }

    override fun onFileResult(file: File?, fromGallery: Boolean) {
        // A null file is ignored.
        file ?: return
        if (fromGallery) {
            // The gallery file is written into the arguments so it survives recreation, and
            // updateSelectedFile then reads it back from there.
            requireArguments().putAll(bundleOf("selectedFile" to file))
            updateSelectedFile()
        } else finishFragment(file)
    }

    /**
     * Returns without delivering a result if no style exists at the current page. It throws
     * IllegalArgumentException if the arguments lack additionalArgs.
     */
    fun finishFragment(file: File) {
        val viewModel = viewModel
        val selectedStyle =
            viewModel.styles.value.getOrNull(binding.stylesPager.currentItem)
                ?: return
        deliverResult(
            bundleOf(
                "filePath" to file.path,
                "styleId" to selectedStyle.id,
                "additionalArgs" to requireNotNull(requireArguments().get("additionalArgs")) {
                    "Bundle.getValue(additionalArgs) returned null"
                },
            ), this@StylePreviewFragment, "StylePreviewFragment"
        )
        viewLifecycleOwner.lifecycleScope.launch {
            // withStarted defers the navigation call until the lifecycle is at least STARTED.
            lifecycle.withStarted {
                findNavControllerOrNull(this@StylePreviewFragment)?.o()
            }
        }
    }

    fun openStyleEditor(style: Style?) {
        // A null style does nothing. Otherwise the style is sent to the editor along with the
        // shared dynamic data bundle.
        style ?: return
        val bundle = bundleOf(
            "style" to style,
            "dynamicDataBundle" to viewModel.dynamicDataBundle
        )
        // Navigation failures are ignored
        runCatching {
            findNavControllerOrNull(this)?.navigate(
                R.id.action_stylePreviewFragment_to_styleEditorFragment,
                bundle,
                null
            )
        }
    }

    override fun releaseViews() {
        // The listener and binding are dropped together. After this, binding and viewModel throw
        // until the next onCreateView.
        previewHandler.listener = null
        viewBinding = null
    }

    override fun g0() {
        super.g0()
        // This saved index is the one the styles observer restores after it rebuilds the adapter.
        viewModel.savePosition(binding.stylesPager.currentItem)
    }

    override fun j0() {
        super.j0()
        lifecycleHelper.refresh()
    }

}
