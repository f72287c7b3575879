package com.free.android.app.coolappslibrary.utils

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

object CoolAppsLanguageTools {

    /** A context whose resources speak the given locale. */
    fun setLocale(locale: Locale, context: Context): Context =
        context.createConfigurationContext(Configuration(context.resources.configuration).apply { setLocale(locale) })
}
