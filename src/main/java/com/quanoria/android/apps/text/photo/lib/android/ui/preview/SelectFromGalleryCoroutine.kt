/*
 * Runs gallery selection as a suspend step by passing UserAction.SelectFromGallery to the
 * fragment's action handler.
 */
package com.quanoria.android.apps.text.photo.lib.android.ui.preview

import actions.UserAction

internal class SelectFromGalleryCoroutine(private val fragment: StylePreviewFragment) {

    suspend fun invokeSuspend() {
        fragment.actionHandler.handle(UserAction.SelectFromGallery)
    }
}
