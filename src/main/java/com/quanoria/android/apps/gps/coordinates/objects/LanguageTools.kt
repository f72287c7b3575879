/*
 * Turns the saved app language into a Locale and applies it to a Context. The choice is stored in
 * shared preferences under "language4" as a numeric string key, and the two private maps convert
 * between keys and language codes. setFirstLang seeds that key from the device language and sets
 * "first4" to false; later, setLocale(context) and getLocale read it back, with a missing key
 * meaning "0" and so English.
 */
package com.quanoria.android.apps.gps.coordinates.objects

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import com.quanoria.android.apps.gps.coordinates.application.ApplicationContext
import java.util.Locale

object LanguageTools {

    /**
     * Null, non-numeric or unknown keys all give English; "3" gives "pt", "abc" gives "en".
     */
    private fun getLangString(num: String?): String =
            when(num?.toIntOrNull()) {
                1 -> "es"
                2 -> "de"
                3 -> "pt"
                4 -> "ru"
                5 -> "fr"
                6 -> "it"
                7 -> "ja"
                8 -> "tr"
                9 -> "hi"
                10 -> "in"
                11 -> "ko"
                else -> "en"
            }

    /**
     * Inverse of getLangString; any other language gives "0", so a device language not listed here
     * ends up as English.
     */
    private fun getKeyString(lang: String) =
            when(lang) {
                "es" -> 1
                "de" -> 2
                "pt" -> 3
                "ru" -> 4
                "fr" -> 5
                "it" -> 6
                "ja" -> 7
                "tr" -> 8
                "hi" -> 9
                "in" -> 10
                "ko" -> 11
                else -> 0
            }.toString()

    /**
     * On API 24 and up a new configured context is returned, so the caller must use the result;
     * the older path updates the given context's resources and returns that same context.
     */
    private fun setLocale(num: String?, context: Context): Context = getLangString(num).run {
            when (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                true -> updateResources(context, this)
                false -> updateResourcesLegacy(context, this)
            }
        }

    @TargetApi(Build.VERSION_CODES.N)
    private fun updateResources(context: Context, language: String): Context = Locale(language).run {
        // Also changes the process-wide default Locale, not only this context.
        Locale.setDefault(this)
        context.resources.configuration.apply {
            setLocale(this@run)
            setLayoutDirection(this@run)
        }.let {
            context.createConfigurationContext(it)
        }
    }

    private fun updateResourcesLegacy(context: Context, language: String): Context = Locale(language).also {
        Locale.setDefault(it)
    }.let {
        context.resources.apply {
            configuration.apply {
                locale = it
                // Layout direction is only set where the platform supports it, from API 17.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    setLayoutDirection(it)
                }
            }
        }.also {
            // Pushes the edited configuration into the resources, which is how the pre-24 path
            // takes effect.
            it.updateConfiguration(it.configuration, it.displayMetrics)
        }.let {
            context
        }
    }

    fun setFirstLang(context: Context): Context = Locale.getDefault().language.run {
        getKeyString(this).apply {
            ApplicationContext.getSharedPreferences()?.let {
                // Each apply writes asynchronously, so the saved key may not be on disk yet when
                // the locale is set below.
                it.edit().putString("language4", this).apply()
                it.edit().putBoolean("first4", false).apply()
            }
        }.run {
            setLocale(this, context)
        }
    }

    /**
     * Without preferences the key is null and the locale falls back to English.
     */
    fun setLocale(context: Context): Context = ApplicationContext.getSharedPreferences()?.getString("language4", "0").run {
        setLocale(this, context)
    }

    /**
     * Only builds the Locale; nothing is applied to any context here.
     */
    fun getLocale(): Locale = ApplicationContext.getSharedPreferences()?.getString("language4", "0").run {
        Locale(getLangString(this))
    }

}
