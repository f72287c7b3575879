/*
 * Runs the fragment's help display as a suspend step and, if it fails, reports the error with the
 * failedToShowHelp message and the thrown cause.
 */
package com.quanoria.android.apps.text.photo.lib.android.ui.preview

import com.quanoria.android.apps.gps.coordinates.R
import fragments.reportError
import fragments.stringOf

internal class ShowHelpCoroutine(private val fragment: StylePreviewFragment) {

    suspend fun invokeSuspend() {
        // showHelp reports a failure through its Result instead of throwing
        fragment.showHelp().exceptionOrNull()?.let { throwable ->
            fragment.reportError(
                stringOf(R.string.failedToShowHelp, fragment),
                throwable,
            )
        }
    }
}
