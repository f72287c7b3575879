/*
 * Runs a fixed, step-by-step tooltip tour over the main screen using the TourGuide library.
 * startTour resets the state and shows step 0. While checkTour is true, each checkGuide call
 * removes the current tooltip and shows the step chosen by tourCounter. Steps 0 to 5 highlight
 * views; step 6 opens the navigation drawer and ends the tour. A missing view or a library error
 * ends the tour at once, and checkFirstTime opens the help entry on the first launch.
 */
package com.quanoria.android.apps.gps.coordinates.helpers

import android.app.Activity
import android.os.Handler
import android.view.Gravity
import android.view.View

import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout

import com.quanoria.android.apps.gps.coordinates.R
import com.quanoria.android.apps.gps.coordinates.application.ApplicationContext
import com.quanoria.android.apps.gps.coordinates.view.FragmentHolder
import com.google.android.material.navigation.NavigationView

import tourguide.tourguide.Overlay
import tourguide.tourguide.ToolTip
import tourguide.tourguide.TourGuide

class GuideController(private val activity: Activity,
                      private val onClickListener: View.OnClickListener,
                      private val fragmentHolder: FragmentHolder)  {


    private val firstTimeKey = "firstTimeKey"

    private var mTourGuideHandler: TourGuide? = null
    private var checkTour: Boolean = false
    private var tourCounter: Int = 0

    /**
     * Shows one tooltip anchored to button. tourCounter advances only after playOn returns. A null
     * view or any throw stops the whole guide instead, which resets the counter to 0 and clears
     * checkTour.
     */
    private fun setTour(titleId: Int,
                        descriptionId: Int,
                        button: View?,
                        gravity: Int) {
        if (button == null) {
            stopGuide()
            return
        }

        try {
            val overlay = Overlay()
            overlay.setOnClickListener(onClickListener)
            val toolTip = ToolTip()
                    .setBackgroundColor(ContextCompat.getColor(activity, R.color.colorPrimaryDark))
                    .setShadow(true)
                    .setTitle(activity.getString(titleId))
                    .setGravity(gravity)
                    .setDescription(activity.getString(descriptionId))

            mTourGuideHandler = TourGuide.init(activity).with(TourGuide.Technique.Click)
                    .setToolTip(toolTip)
                    .setOverlay(overlay)
                    .playOn(button)
            tourCounter += 1
        } catch (t: Throwable){
            ApplicationContext.log("GUIDE ERROR1 - ${t.stackTrace}")
            stopGuide()
        }
    }

    /**
     * Example: once startTour has shown step 0, tourCounter is 1, so the next checkGuide shows
     * step 1. After step 5 succeeds the counter is 6, so the following call opens the drawer.
     */
    private fun nextTour() {
        when (tourCounter) {
            0 -> setTour(R.string.guide1,
                    R.string.guide2,
                    fragmentHolder.mainFragment?.view?.findViewById(R.id.latitude_text),
                    Gravity.BOTTOM)
            1 -> setTour(R.string.guide3,
                    R.string.guide4,
                    fragmentHolder.mainFragment?.view?.findViewById(R.id.convertedLongitude_text),
                    Gravity.BOTTOM)
            2 -> setTour(R.string.guide17,
                    R.string.guide18,
                    fragmentHolder.mainFragment?.view?.findViewById(R.id.googlemaps),
                    Gravity.TOP)
            3 -> setTour(R.string.guide7,
                    R.string.guide8,
                    activity.findViewById<View>(R.id.action_add_location),
                    Gravity.BOTTOM)
            4 -> setTour(R.string.guide13,
                    R.string.guide14,
                    fragmentHolder.mainFragment?.view?.findViewById(R.id.fab),
                    Gravity.BOTTOM)
            5 -> setTour(R.string.guide15,
                    R.string.guide16,
                    activity.findViewById(R.id.menuIcoHidden),
                    Gravity.BOTTOM)
            // Calling stopGuide after opening the drawer clears checkTour, so later checkGuide
            // calls return false.
            6 -> {
                val drawer = activity.findViewById<DrawerLayout>(R.id.drawer_layout)
                drawer.openDrawer(GravityCompat.START)
                stopGuide()
            }
            else -> stopGuide()
        }
    }

    private fun stopGuide() {
        ApplicationContext.log("STOPPING GUIDE")
        checkTour = false
        tourCounter = 0
        cleanUp()
    }

    fun startTour() {
        ApplicationContext.log("STARTING GUIDE")
        // Stopping first removes any tooltip left from an earlier run and resets the counter, so
        // every tour begins at step 0.
        stopGuide()
        checkTour = true
        nextTour()
    }

    fun checkFirstTime() {
        val sharedPreferences = ApplicationContext.sharedPreferences
        if (sharedPreferences != null) {
            if (sharedPreferences.getBoolean(firstTimeKey, true)) {
                // The flag is written as false before the delayed action is posted, so the help
                // entry is triggered at most once per install, even if that action never runs.
                sharedPreferences.edit().putBoolean(firstTimeKey, false).apply()
                // Handler() posts to the looper of the calling thread. After one second it fires
                // the draw_help menu item as if the user had selected it.
                Handler().postDelayed({
                    val navigationView = activity.findViewById<NavigationView>(R.id.nav_view)
                    navigationView.menu.performIdentifierAction(R.id.draw_help, 0)
                }, 1000)
            }
        }
    }

    /**
     * Returns whether it consumed the call by advancing a running tour. When no tour is active it
     * changes nothing.
     */
    fun checkGuide() : Boolean {
        if (checkTour) {
            cleanUp()
            nextTour()
            return true
        }
        return false
    }

    /**
     * The finally block nulls the handler even when cleanUp throws, so a repeated call does
     * nothing. An error also resets the tour state, which stops any further advancing.
     */
    private fun cleanUp() = try {
        mTourGuideHandler?.cleanUp()
    } catch (t: Throwable) {
        ApplicationContext.log("GUIDE ERROR2 - ${t.stackTrace}")
        checkTour = false
        tourCounter = 0
    } finally {
        mTourGuideHandler = null
    }
}
