/*
 * Shows a full-screen list of apps, loaded from a server or a local cache, over a blurred
 * background, with each row opening its store page. onCreate connects the RecyclerView to mainList
 * first, then checkCachedData chooses between cache and network. getOnlineData falls back to
 * getCachedData, and getCachedData falls back to closeApp, so when every source fails the screen
 * closes. Each successful load goes through updateMainList, which appends rows and then, on the UI
 * thread, hides the loader, shows the title and close button and starts their slide-in animations.
 * Closing runs the optional finish callback from CoolApps, finishes this activity and opens the
 * home screen.
 */
package com.free.android.app.coolappslibrary.activites

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.free.android.app.coolappslibrary.R
import com.free.android.app.coolappslibrary.adapters.CoolAppsAdapter
import com.free.android.app.coolappslibrary.models.CoolAppsModel
import com.free.android.app.coolappslibrary.online.CoolAppsJsonParser
import com.free.android.app.coolappslibrary.online.CoolAppsKeys
import com.free.android.app.coolappslibrary.online.CoolAppsOnlineConnector
import com.free.android.app.coolappslibrary.utils.CoolApps
import com.free.android.app.coolappslibrary.utils.CoolAppsBlurBuilder
import com.free.android.app.coolappslibrary.utils.CoolAppsCacheHelper
import com.free.android.app.coolappslibrary.utils.CoolAppsItemDecoration
import com.free.android.app.coolappslibrary.utils.CoolAppsLanguageTools

class CoolAppsActivity : Activity(), View.OnClickListener {

    private val coolApps = CoolApps.instance
    internal val cacheHelper = CoolAppsCacheHelper(this)
    internal val jsonParser = CoolAppsJsonParser(coolApps)
    /**
     * Passed to the adapter in initWidgets; updateMainList appends to this same list before
     * calling notifyDataSetChanged.
     */
    private val mainList = ArrayList<CoolAppsModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cool_apps)
        // Runs before any load so the adapter is already set when updateMainList notifies it; with
        // no adapter, the safe call would skip the notify and no rows would appear.
        initWidgets()
        checkCachedData()
        createBlurredBg()
    }

    override fun attachBaseContext(base: Context) {
        // Wraps the base context with the result of setLocale for coolApps.locales, so strings and
        // layouts for this activity resolve against that locale.
        super.attachBaseContext(CoolAppsLanguageTools.setLocale(coolApps.locales, base))
    }

    override fun onClick(v: View) {
        // The close text view is the only view registered with this listener in initWidgets, so
        // any click here closes.
        closeApp()
    }

    private fun closeApp() {
        coolApps.getFinishCallback()?.invoke()
        finish()
        // FLAG_ACTIVITY_NEW_TASK is needed to start the launcher as its own task, so the user
        // lands on the home screen.
        Intent(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_HOME)
            this.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(this)
        }
    }

    private fun onAppClick(position: Int) {
        openPlayStore("market://details?id=" + mainList[position].storeLink)
    }

    private fun openPlayStore(storeLink: String) {
        try {
            Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse(storeLink)
                startActivity(this)
            }
        } catch (exception: ActivityNotFoundException) {
            exception.printStackTrace()
            Toast.makeText(
                this, getString(R.string.cool_apps_no_application_to_open_with),
                Toast.LENGTH_LONG
            ).show()
        }
    }

    private fun checkCachedData() {
        // When a reload is needed the cache is skipped; otherwise the cache is read, and its
        // second callback still falls back to the network.
        if (coolApps.shouldReloadData(cacheHelper)) {
            getOnlineData()
        } else {
            cacheHelper.getCacheData(jsonParser, {
                updateMainList(it)
            }, {
                getOnlineData()
            })
        }
    }

    // Loads from the server only when no usable cache exists and the network is available
    private fun getOnlineData() {
        // The outer if has no braces. When data is cached and caching is allowed, or when no
        // network is available, control goes straight to getCachedData below.
        if (!coolApps.isCached || !coolApps.canCache())
            if (jsonParser.isNetworkAvailable(this)) {
                // The GET runs on the AsyncTask thread pool and sends the application id and
                // locale language as parameters; if parseWholeList calls its second callback, the
                // cache is tried instead.
                CoolAppsOnlineConnector("GET", {
                    jsonParser.parseWholeList(cacheHelper, it, {
                        updateMainList(it)
                    }, {
                        getCachedData()
                    })
                }).executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR,
                    "${CoolAppsKeys.ADDRESS_PREFIX}/list",
                    "domain=" + coolApps.applicationId,
                    "language=" + coolApps.locales.language
                )
                // Returns so that getCachedData below is not also started while the request is
                // pending.
                return
            }
        getCachedData()
    }

    internal fun getCachedData() {
        cacheHelper.getCacheData(jsonParser, {
            updateMainList(it)
        }, {
            // With neither online nor cached data there is nothing to show, so the screen closes.
            closeApp()
        })
    }

    internal fun updateMainList(onlineList: ArrayList<CoolAppsModel>) {
        // Appends instead of replacing, so each call adds its rows after any earlier ones.
        mainList.addAll(onlineList)
        // Posting the view changes to the UI thread lets this be called from the background
        // network callback.
        runOnUiThread {
            findViewById<ProgressBar>(R.id.cool_apps_loader).visibility = View.GONE
            findViewById<TextView>(R.id.cool_apps_close_tv).visibility = View.VISIBLE
            findViewById<TextView>(R.id.cool_apps_tv).visibility = View.VISIBLE
            findViewById<RecyclerView>(R.id.coolAppsRecyclerView).adapter?.notifyDataSetChanged()
            slideDownTitle()
            slideUpClose()
        }
    }

    private fun initWidgets() {
        findViewById<TextView>(R.id.cool_apps_close_tv).setOnClickListener(this)
        findViewById<RecyclerView>(R.id.coolAppsRecyclerView).apply {
            addItemDecoration(
                CoolAppsItemDecoration(
                    resources.getDimensionPixelSize(R.dimen.cool_apps_row_padding)
                )
            )
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(this@CoolAppsActivity)
            // Row clicks come back as an adapter position, which onAppClick uses as an index into
            // mainList.
            adapter = CoolAppsAdapter(this@CoolAppsActivity, mainList, { i ->
                onAppClick(i)
            })
        }
    }

    private fun createBlurredBg() {
        val bitmap = coolApps.backgroundImage
        // Without a background image, only the fade animation runs on the image view.
        if (bitmap != null) {
            findViewById<ImageView>(R.id.blurred_bg_img_view).setImageBitmap(
                CoolAppsBlurBuilder.blur(this, bitmap))
        }
        val animation = AnimationUtils.loadAnimation(this, R.anim.fade_slightly_back_anim)
        findViewById<ImageView>(R.id.blurred_bg_img_view).startAnimation(animation)
    }

    private fun slideDownTitle() {
        // Alpha starts at 0 so the title stays hidden until the slide-in begins; onAnimationStart
        // then sets it back to 1.
        findViewById<TextView>(R.id.cool_apps_tv).alpha = 0f
        val animation = AnimationUtils.loadAnimation(this, R.anim.slide_in_down)
        findViewById<TextView>(R.id.cool_apps_tv).startAnimation(animation)
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
                findViewById<TextView>(R.id.cool_apps_tv).alpha = 1f
            }

            override fun onAnimationRepeat(animation: Animation) {
            }

            override fun onAnimationEnd(animation: Animation) {
            }
        })
    }

    private fun slideUpClose() {
        // Uses the same hide-then-reveal steps as slideDownTitle, here with the slide_in_up
        // animation on the close button.
        findViewById<TextView>(R.id.cool_apps_close_tv).alpha = 0f
        val animation = AnimationUtils.loadAnimation(this, R.anim.slide_in_up)
        findViewById<TextView>(R.id.cool_apps_close_tv).startAnimation(animation)
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
                findViewById<TextView>(R.id.cool_apps_close_tv).alpha = 1f
            }

            override fun onAnimationRepeat(animation: Animation) {
            }

            override fun onAnimationEnd(animation: Animation) {
            }
        })
    }

}
