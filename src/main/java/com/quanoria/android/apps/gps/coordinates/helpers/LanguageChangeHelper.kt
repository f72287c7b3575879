/*
 * Detects a change in the language preference. initValues must run first to take a snapshot of the
 * current value. refreshRequired then compares that snapshot with a fresh read and takes a new
 * snapshot when they differ.
 */
package com.quanoria.android.apps.gps.coordinates.helpers

import com.quanoria.android.apps.gps.coordinates.application.ApplicationContext

class LanguageChangeHelper {
    // Each pair holds a snapshot value and the function that reads the current value.
    private val list: ArrayList<Pair<Any?, () -> Any?>> = arrayListOf()

    fun initValues() {
        // Without preferences the list keeps its old contents. If it was never filled,
        // refreshRequired returns false.
        val sp = ApplicationContext.sharedPreferences ?: return
        list.clear()
        list.add(createPair { sp.getString("languagesPref2", "0") })
    }

    private fun createPair(function: () -> Any?): Pair<Any?, () -> Any?> {
        return Pair(function(), function)
    }

    fun refreshRequired(): Boolean {
        list.forEach {
            val storedValue = it.first
            val currentValue = it.second()
            if (storedValue != currentValue) {
                // Example: stored "0" and current "2" return true once, and the next call returns
                // false.
                initValues()
                return true
            }
        }
        return false
    }
}
