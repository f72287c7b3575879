/*
 * Formats epoch milliseconds for display, using the saved app language from LanguageTools and the
 * default time zone. Each call makes a new formatter. getTime uses a 12-hour clock with an AM/PM
 * marker, so midnight shows as 12.
 */
package com.quanoria.android.apps.gps.coordinates.objects

import android.annotation.SuppressLint
import java.text.SimpleDateFormat
import java.util.Date

object TimeConverter {

    @SuppressLint("SimpleDateFormat")
    fun getDate(milliseconds: Long): String = SimpleDateFormat("EEEE, dd MMMM", LanguageTools.getLocale()).let {
        it.format(Date(milliseconds))
    }

    @SuppressLint("SimpleDateFormat")
    fun getYear(milliseconds: Long): String = SimpleDateFormat("yyyy", LanguageTools.getLocale()).let {
        it.format(Date(milliseconds))
    }

    @SuppressLint("SimpleDateFormat")
    fun getTime(milliseconds: Long): String = SimpleDateFormat("hh:mm:ss a", LanguageTools.getLocale()).let {
        it.format(Date(milliseconds))
    }

}
