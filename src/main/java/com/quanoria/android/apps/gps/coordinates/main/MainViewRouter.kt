/*
 * Switches the activity's content between the main, settings and saved-locations tabs, and starts
 * outside actions: maps, SMS, text sharing, store pages and a stop message to a paired watch. Each
 * open method returns early if its slot in the shared FragmentHolder is already filled. Otherwise
 * it sets which toolbar items are visible, clears the holder, stores the new fragment and its tab
 * id, and swaps the frame container. The stored tab id lets goBackToOld return to the last tab
 * when the saved-locations tab is refused. The location-sharing methods build text through
 * SettingsTools and show a toast when there is no fix or no app to handle it.
 */
package com.quanoria.android.apps.gps.coordinates.main

import android.content.Intent
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.View

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import com.quanoria.android.apps.ads.AdvertViewer
import com.quanoria.android.apps.gps.coordinates.R
import com.quanoria.android.apps.gps.coordinates.application.ApplicationContext
import com.quanoria.android.apps.gps.coordinates.objects.OneToast
import com.quanoria.android.apps.gps.coordinates.recycler.RecycleFragment
import com.quanoria.android.apps.gps.coordinates.settings.SettingsFragment
import com.quanoria.android.apps.gps.coordinates.settings.SettingsTools
import com.quanoria.android.apps.gps.coordinates.view.FragmentHolder
import com.google.android.gms.wearable.PutDataMapRequest
import com.google.android.material.bottomnavigation.BottomNavigationMenuView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.kobakei.ratethisapp.RateThisApp

/**
 * Holds no screen state of its own: the current fragment references and the last tab id live in
 * the FragmentHolder passed in.
 */
class MainViewRouter(
    private val activity: FragmentActivity,
    private val fragmentHolder: FragmentHolder
) {

    /**
     * Replaces whatever sits in frame_container and pushes the change onto the back stack.
     * commitAllowingStateLoss lets it commit even after the activity state is saved, but the
     * change is then lost if the activity is restored.
     */
    private fun loadFragment(fragment: Fragment) {
        val transaction = activity.supportFragmentManager.beginTransaction()
        transaction.replace(R.id.frame_container, fragment)
        transaction.addToBackStack(null)
        transaction.commitAllowingStateLoss()
    }

    fun openMain(cacheModel: CacheModel) {
        // The early return makes a repeated tap on the main tab a no-op, so the fragment is not
        // rebuilt and the back stack does not grow.
        if (fragmentHolder.mainFragment != null)
            return
        changeVisibilityOfMenuItem(R.id.action_delete, false)
        changeVisibilityOfMenuItem(R.id.action_share, false)
        // On the main tab only the add-location action is shown; delete and share belong to the
        // saved-locations list.
        changeVisibilityOfMenuItem(R.id.action_add_location, true)

        fragmentHolder.clear()
        with(MainFragment()) {
            val args = Bundle()
            // The cache model goes in as a Parcelable argument under cacheKey, so the fragment can
            // read it back after the fragment manager recreates it.
            args.putParcelable(
                cacheKey,
                cacheModel
            )
            arguments = args
            fragmentHolder.mainFragment = this
        }
        fragmentHolder.oldFragmentId = R.id.tab_main
        // The !! relies on the assignment inside the with block just above.
        loadFragment(fragmentHolder.mainFragment!!)
        // This title is set on a message posted to the current thread's looper, not at once as in
        // openSettings and openRecycle.
        Handler().post {
            activity.findViewById<Toolbar>(R.id.toolbar).title =
                activity.getString(R.string.appNameCoordinates)
        }
    }

    fun openSettings() {
        if (fragmentHolder.settingsFragment != null)
            return
        changeVisibilityOfMenuItem(R.id.action_delete, false)
        changeVisibilityOfMenuItem(R.id.action_share, false)
        changeVisibilityOfMenuItem(R.id.action_add_location, false)

        fragmentHolder.clear()
        activity.findViewById<Toolbar>(R.id.toolbar).title =
            activity.getString(R.string.settings)
        fragmentHolder.settingsFragment = SettingsFragment()
        fragmentHolder.oldFragmentId = R.id.tab_settings
        loadFragment(fragmentHolder.settingsFragment!!)
    }

    fun goBackToOld() {
        // Reselects the tab recorded by the last successful open method, on a later message of the
        // current thread's looper.
        Handler().post {
            activity.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId =
                fragmentHolder.oldFragmentId
        }
    }

    fun openRecycle(advertViewer: AdvertViewer?) {
        // A null advertViewer skips the gate. When the rewarded content is locked, the tab switch
        // is undone first, and checkRewarded gets a callback that selects the saved-locations tab
        // again.
        if (advertViewer != null && advertViewer.isRewardedLocked()) {
            goBackToOld()
            advertViewer.checkRewarded(
                {
                    // This selects the tab rather than loading the fragment directly; it runs only
                    // when checkRewarded calls it.
                    activity.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId =
                        R.id.tab_saved_locations
                }
            )
        } else {
            // Unlike the other open methods, an already open list is handled by skipping this
            // block rather than returning early.
            if (fragmentHolder.recycleFragment == null) {
                // The saved-locations list is the only screen here that shows delete and share.
                changeVisibilityOfMenuItem(R.id.action_delete, true)
                changeVisibilityOfMenuItem(R.id.action_share, true)
                changeVisibilityOfMenuItem(R.id.action_add_location, false)

                fragmentHolder.clear()
                activity.findViewById<Toolbar>(R.id.toolbar).title =
                    activity.getString(R.string.savedLocations)
                fragmentHolder.recycleFragment = RecycleFragment()
                fragmentHolder.oldFragmentId = R.id.tab_saved_locations
                loadFragment(fragmentHolder.recycleFragment!!)
            }
        }
    }

    fun setSosSize() {
        // Assumes the navigation's first child is a BottomNavigationMenuView; otherwise the cast
        // throws ClassCastException.
        val menuView =
            (activity.findViewById<BottomNavigationView>(R.id.navigation).getChildAt(0) as BottomNavigationMenuView)
        // Enlarges the icon of the first menu item by 1.5 times, truncated by toInt: 24 by 24
        // becomes 36 by 36. Each call scales again, so two calls give 54 by 54.
        menuView.getChildAt(0).findViewById<View>(R.id.icon).run {
            val layoutParams = layoutParams
            layoutParams.height = (layoutParams.height * 1.5).toInt()
            layoutParams.width = (layoutParams.width * 1.5).toInt()
            // Reassigning the params through the setter is what requests a new layout; only
            // editing the object would not.
            this.layoutParams = layoutParams
        }
    }

    private fun changeVisibilityOfMenuItem(menuId: Int, visible: Boolean) {
        // The ?. turns a missing menu item into a silent no-op.
        activity.findViewById<Toolbar>(R.id.toolbar).menu.findItem(menuId)?.isVisible = visible
    }

    fun goToMaps(location: Location?, title: String) {
        // Without a fix there is nothing to show, so a toast replaces the maps launch.
        if (location == null) {
            OneToast.show(R.string.noDataShare)
            return
        }
        val lat = location.latitude.toString().trimEnd()
        val long = location.longitude.toString().trimEnd()

        // A geo URI with 0,0 and a q query asks the maps app to drop a pin at the given point,
        // labelled with the text in parentheses, for example geo:0,0?q=52.1,21.0(Home).
        val uri = "geo:0,0?q=$lat,$long($title)"
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri)).apply {
            // Limits the intent to the Google Maps package, so only that app can handle it.
            `package` = "com.google.android.apps.maps"
        }
        Intent.createChooser(intent, activity.getString(R.string.chooser)).also {
            if (it.resolveActivity(activity.packageManager) != null)
                activity.startActivity(it)
            else
                OneToast.show(R.string.noApplicationToOpenWith)
        }
    }

    fun sendSmsData(location: Location?) {
        val sharedPreferences = ApplicationContext.sharedPreferences
        // Both a fix and the preferences are needed; if either is null, the no-data toast is
        // shown.
        if (location == null || sharedPreferences == null) {
            OneToast.show(R.string.noDataShare)
            return
        }
        // A missing number or message falls back to an empty string, so the SMS app opens with no
        // recipient and the body ends after the maps link.
        val rescueNumber = sharedPreferences.getString("rescueNumber", null) ?: ""
        val rescueMessage = sharedPreferences.getString("rescueMessage", null) ?: ""

        // convertLatLng returns a pair: first goes on the latitude line, second on the longitude
        // line.
        val coordinates =
            SettingsTools.convertLatLng(location.latitude, location.longitude)

        val message = activity.getString(R.string.myLocalization) + ":\n" +
                activity.getString(R.string.latitude) + ": " +
                coordinates.first + "\n" +
                activity.getString(R.string.longitude) + ": " +
                coordinates.second + "\n" +
                "https://maps.google.com/?q=${location.latitude},${location.longitude}" + "\n" +
                rescueMessage

        // The recipient goes in the sms: URI and the text goes in the sms_body extra.
        val intent = Intent(
            Intent.ACTION_VIEW, Uri.parse("sms:$rescueNumber")
        ).apply {
            putExtra("sms_body", message)
        }
        Intent.createChooser(intent, activity.getString(R.string.chooser)).also {
            if (it.resolveActivity(activity.packageManager) != null)
                activity.startActivity(it)
            else
                OneToast.show(R.string.noApplicationToOpenWith)
        }
    }

    fun initRateThisApp() {
        // Skips the rating setup while the activity is finishing, so no dialog is raised over a
        // closing window.
        if (!activity.isFinishing) {
            val config = RateThisApp.Config(2, 4)
            RateThisApp.init(config)
            RateThisApp.onCreate(activity)
            RateThisApp.showRateDialogIfNeeded(activity)
        }
    }

    fun rateUs() {
        val appName = "com.quanoria.android.apps.gps.coordinates"
        val intent = Intent(Intent.ACTION_VIEW).apply {
            data =
                Uri.parse("market://details?id=$appName")
        }
        // also returns the non-null ComponentName, so the toast after ?: appears only when no app
        // can handle the store link.
        intent.resolveActivity(activity.packageManager)?.also {
            activity.startActivity(intent)
        } ?: OneToast.show(R.string.noApplicationToOpenWith)
    }

    fun moreApps() {
        val intent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("https://play.google.com/store/apps/developer?id=Example+Developer")
        )
        // Same resolve-then-start pattern, here with a web page of the store.
        intent.resolveActivity(activity.packageManager)?.also {
            activity.startActivity(intent)
        } ?: OneToast.show(R.string.noApplicationToOpenWith)
    }

    fun sendCoordinates(location: Location?) {
        if (location == null) {
            OneToast.show(R.string.noDataShare)
            return
        }
        val coordinates =
            SettingsTools.convertLatLng(location.latitude, location.longitude)

        // The accuracy line is added only when the fix reports one, wrapped in newlines so it sits
        // between the maps link and the separator.
        val accuracy = if (location.hasAccuracy()) {
            "\n" + activity.getString(R.string.accuracy) + ": " +
                    SettingsTools.shortenAccuracy(
                        location.accuracy.toDouble()
                    ) + "\n"
        } else
            ""
        // Each coordinate appears twice, as a shortened decimal and in the form from
        // convertLatLng. The maps link uses the raw full-precision values.
        val text = activity.getString(R.string.latitude) + " (LAT): "+
                SettingsTools.shortenCoordinate(location.latitude)+"\n" +
                coordinates.first + "\n" +
                activity.getString(R.string.longitude) + " (LONG): "+
                SettingsTools.shortenCoordinate(location.longitude)+"\n" +
                coordinates.second + "\n" +
                "https://maps.google.com/?q=${location.latitude},${location.longitude}" + "\n" +
                    accuracy + "\n" +
                    "--------------\n\n" +
                    activity.getString(R.string.appNameCoordinates) + " - " +
                    activity.getString(R.string.recTitle) + "\n" +
                    "http://short.example/app\n"

        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(
            Intent.EXTRA_SUBJECT, activity.getString(
                R.string.myLocalization
            )
        )
        intent.putExtra(Intent.EXTRA_TEXT, text)
        // The ACTION_SEND intent goes to the chooser with no resolve check, unlike goToMaps and
        // sendSmsData.
        activity.startActivity(
            Intent.createChooser(
                intent,
                activity.getString(R.string.chooser)
            )
        )
    }

    fun shareApp() {
        val intent = Intent(Intent.ACTION_SEND)
        intent.putExtra(Intent.EXTRA_TEXT, getPromoteText())
        intent.type = "text/plain"
        intent.putExtra(
            Intent.EXTRA_SUBJECT,
            activity.getString(R.string.appNameCoordinates) + " - " +
                    activity.getString(R.string.recTitle)
        )
        activity.startActivity(
            Intent.createChooser(
                intent,
                activity.getString(R.string.chooser)
            )
        )
    }

    /**
     * Joins the description strings around the app name and ends with the short download link.
     */
    private fun getPromoteText(): String {
        return activity.getString(R.string.recDesc) +
                " " + activity.getString(R.string.appNameCoordinates) + " " +
                activity.getString(R.string.recDesc2) + ": http://short.example/app"
    }

    fun stopWearApp() {
        val mapReq = PutDataMapRequest.create("/message")
        mapReq.dataMap.apply {
            putString("message_data", "/stop_mobile_app")
            // The timestamp makes each request's content different, so the Data Layer reports a
            // change even when message_data repeats.
            putLong("date", System.currentTimeMillis())
        }
        // When no wearable client is set, the ?. skips sending without any error.
        ApplicationContext.wearClient?.putDataItem(mapReq.asPutDataRequest())
    }
}
