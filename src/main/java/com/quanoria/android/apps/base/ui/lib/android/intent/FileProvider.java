/*
 * Declares an empty subclass of AndroidX FileProvider in this package.
 */
package com.quanoria.android.apps.base.ui.lib.android.intent;

public final class FileProvider
        extends androidx.core.content.FileProvider {}
