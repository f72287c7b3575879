/*
 * Holds process-wide library settings and opens CoolAppsActivity. Creating a Builder replaces the
 * shared instance, each setter writes into it, and build returns that same object. Other code
 * reads it through instance. cacheData reads applicationId, locale and caching policy at call
 * time, so those setters must run before it. When its checks pass, it fetches the catalog in the
 * background, lets the parser store it according to the policy, and prefetches every image with
 * Picasso.
 */
package com.free.android.app.coolappslibrary.utils

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.AsyncTask
import android.view.View
import com.free.android.app.coolappslibrary.R
import com.free.android.app.coolappslibrary.activites.CoolAppsActivity
import com.free.android.app.coolappslibrary.models.CoolAppsCachingPolicy
import com.free.android.app.coolappslibrary.online.CoolAppsJsonParser
import com.free.android.app.coolappslibrary.online.CoolAppsKeys
import com.free.android.app.coolappslibrary.online.CoolAppsOnlineConnector
import com.free.android.app.coolappslibrary.online.CoolAppsPathFactory
import com.squareup.picasso.Picasso
import java.util.Locale

class CoolApps private constructor() {
    companion object {
        /**
         * Every new Builder replaces this, so objects returned by earlier build calls are no
         * longer the shared one.
         */
        internal var instance: CoolApps = CoolApps()
    }

    internal var applicationId: String? = null
        private set
    internal var backgroundImage: Bitmap? = null
        private set
    /**
     * Set by the parser after a successful parse, and checked by cacheData so the same instance
     * does not fetch twice.
     */
    internal var isCached = false
    private var cachingPolicy: CoolAppsCachingPolicy = CoolAppsCachingPolicy.REFRESH_EVERY_TIME_OPEN_APP
    internal var locales: Locale
        private set
    private var finishCallback: (() -> Unit)? = null

    /**
     * True for every policy except ALWAYS_REFRESH.
     */
    internal fun canCache() = cachingPolicy != CoolAppsCachingPolicy.ALWAYS_REFRESH

    /**
     * Under REFRESH_ONLY_ONCE, a reload happens only when checkCacheData returns false. A null
     * helper gives null, which is not false, so there is no reload. Every other policy always
     * reloads.
     */
    internal fun shouldReloadData(cacheHelper: CoolAppsCacheHelper?) = when (cachingPolicy) {
        CoolAppsCachingPolicy.REFRESH_ONLY_ONCE -> cacheHelper?.checkCacheData() == false
        else -> true
    }

    internal fun getFinishCallback() = finishCallback

    init {
        // Captured once here, so later changes to the default locale are ignored unless setLocale
        // is used.
        locales = Locale.getDefault()
    }

    fun openCoolApps(context: Activity) {
        Intent(context, CoolAppsActivity::class.java).also {
            context.startActivity(it)
            // No enter animation, and the current screen fades out.
            context.overridePendingTransition(0, R.anim.activity_fade_out_anim)
        }
    }

    fun openCoolApps(context: Activity, backgroundView: View) {
        // The capture happens synchronously, so a view that is not yet laid out leaves the
        // previous backgroundImage in place.
        viewToBitmap(backgroundView)
        Intent(context, CoolAppsActivity::class.java).also {
            context.startActivity(it)
            context.overridePendingTransition(0, R.anim.activity_fade_out_anim)
        }
    }

    internal fun viewToBitmap(view: View) {
        // Bitmap.createBitmap rejects zero width or height, hence the guard.
        if (view.height > 0 && view.width > 0) {
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)

            view.draw(Canvas(bitmap))
            backgroundImage = bitmap
        }
    }

    class Builder {
        init {
            // Discards all settings made through any earlier Builder.
            instance = CoolApps()
        }

        fun setbackgroundImage(backgroundImage: Bitmap): Builder {
            instance.backgroundImage = backgroundImage
            return this
        }

        fun setApplicationId(applicationId: String): Builder {
            instance.applicationId = applicationId
            return this
        }

        fun setLocale(locale: Locale): Builder {
            instance.locales = locale
            return this
        }

        fun setCachingPolicy(coolAppsCachingPolicy: CoolAppsCachingPolicy): Builder {
            instance.cachingPolicy = coolAppsCachingPolicy
            return this
        }

        fun setFinishCallback(finishCallback: () -> Unit): Builder {
            instance.finishCallback = finishCallback
            return this
        }

        fun setBackgroundScreenshot(view: View): Builder {
            // Deferred so the view is measured first, which means the bitmap may not exist yet
            // when build returns.
            view.post {
                instance.viewToBitmap(view)
            }
            return this
        }

        fun cacheData(context: Activity): Builder {

            val parser = CoolAppsJsonParser(instance)
            val cacheHelper = CoolAppsCacheHelper(context)
            // A request is sent only when the policy wants a reload, a network is present, and
            // this instance is not cached yet. A null applicationId is sent as "domain=null".
            if (instance.shouldReloadData(cacheHelper) && parser.isNetworkAvailable(context) && !instance.isCached) {
                CoolAppsOnlineConnector(
                    CoolAppsKeys.GET,
                    {
                        // On success the list is used only to warm Picasso's image cache. Failures
                        // are ignored.
                        parser.parseWholeList(cacheHelper, it, { list ->

                            list.forEach { entry ->
                                Picasso.get().load(CoolAppsPathFactory.getImagePath(entry.imagePath))
                                    .fetch()
                            }
                        }, { })
                    }).executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR,
                    CoolAppsKeys.GET_ALL_DATA,
                    "${CoolAppsKeys.GET_DOMAIN}${instance.applicationId}",
                    "${CoolAppsKeys.GET_LANGUAGE}${instance.locales.language}"
                )
            }
            return this
        }


        fun build(): CoolApps {
            // Returns the shared instance that every setter wrote to.
            return instance
        }
    }
}
