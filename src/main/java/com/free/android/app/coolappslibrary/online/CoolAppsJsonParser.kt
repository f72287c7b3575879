/*
 * Turns JSON array text into CoolAppsModel entries and reports the outcome through one of two
 * callbacks. It also tells whether the device has a usable network. parseWholeList builds the
 * whole list first. It then, if given a cache helper, may store the raw text and marks the shared
 * CoolApps as cached, and only after that calls the success callback. Any exception along the way
 * sends control to the failure callback instead.
 */
package com.free.android.app.coolappslibrary.online

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import com.free.android.app.coolappslibrary.models.CoolAppsModel
import com.free.android.app.coolappslibrary.utils.CoolApps
import com.free.android.app.coolappslibrary.utils.CoolAppsCacheHelper
import org.json.JSONArray

class CoolAppsJsonParser(private val coolApps: CoolApps) {

    /**
     * Each element must have all four keys with string values. One bad element throws and discards
     * the whole list, so a partial list is never delivered.
     */
    fun parseWholeList(cacheHelper: CoolAppsCacheHelper?, result: String?, successCallback: (ArrayList<CoolAppsModel>) -> Unit, failureCallback: () -> Unit) {
        try {
            val list = ArrayList<CoolAppsModel>()
            val json = JSONArray(result)
            (0 until json.length()).forEach { index ->

                val jobject = json.getJSONObject(index)
                list.add(CoolAppsModel(
                        jobject.getString(CoolAppsKeys.JSON_TITLE).toString()
                        , jobject.getString(CoolAppsKeys.JSON_DESCRIPTION).toString()
                        , jobject.getString(CoolAppsKeys.JSON_DOMAIN).toString()
                        , jobject.getString(CoolAppsKeys.JSON_IMAGE).toString()))
            }
            // The raw text is stored only when the caching policy asks for a reload, but isCached
            // is set either way, which stops Builder.cacheData from fetching again.
            cacheHelper?.let {
                if (coolApps.shouldReloadData(cacheHelper)) {
                    cacheHelper.setCacheData(result)
                }
                coolApps.isCached = true
            }
            successCallback(list)
        } catch (e: Throwable) {
            failureCallback()
            e.printStackTrace()
        }
    }

    /**
     * Below API level M any connected active network counts. From M on, only an active network
     * with cellular or Wi-Fi transport counts. A missing connectivity service yields false.
     */
    fun isNetworkAvailable(activity: Activity): Boolean {
        val connectivityManager = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            connectivityManager?.activeNetworkInfo?.run {
                if (isConnected) return true
            }
        } else {
            connectivityManager?.getNetworkCapabilities(connectivityManager.activeNetwork)?.run {
                if (hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                        hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    return true
                }
            }
        }
        return false
    }

}
