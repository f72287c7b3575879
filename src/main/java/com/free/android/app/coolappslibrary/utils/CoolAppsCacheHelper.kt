/*
 * Caches one raw JSON string in the default shared preferences under a single key. Reads go back
 * through the given parser, which reports success or failure through the callbacks.
 */
package com.free.android.app.coolappslibrary.utils

import android.content.Context
import androidx.preference.PreferenceManager
import com.free.android.app.coolappslibrary.models.CoolAppsModel
import com.free.android.app.coolappslibrary.online.CoolAppsJsonParser

class CoolAppsCacheHelper constructor(
    private val context: Context
) {
    private val coolAppsCacheKey = "coolAppsCacheKey"

    fun setCacheData(result: String?) {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        // Uses apply, so the write is asynchronous; a null result removes the key.
        sharedPreferences.edit().putString(coolAppsCacheKey, result).apply()
    }

    fun getCacheData(
        coolAppsJsonParser: CoolAppsJsonParser,
        successCallback: (ArrayList<CoolAppsModel>) -> Unit,
        failureCallback: () -> Unit
    ) {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        // A missing key reads as an empty string, which is still handed to the parser.
        val json = sharedPreferences.getString(coolAppsCacheKey, "")
        coolAppsJsonParser.parseWholeList(
            null,
            json,
            { successCallback(it) },
            { failureCallback() }
        )
    }
    fun checkCacheData() : Boolean {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        val json = sharedPreferences.getString(coolAppsCacheKey, "")
        // True only when a non-empty string is stored, so a removed or empty entry counts as no
        // cache.
        return "" != json
    }
}
