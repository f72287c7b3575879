/*
 * Robolectric tests of app-level jobs. Pressing back leaves MainActivity for CoolAppsActivity,
 * whose list is filled from the catalog Host serves. Its rows fade in after each bind, its row
 * click opens the store page, and its close button goes home. The tests also cover the finish
 * callback given to CoolApps.Builder, the rating prompt that waits for the fourth launch, and the
 * guided tour shown on the first start and again from the drawer.
 */
package com.quanoria.android.apps.gps.coordinates

import android.content.Intent
import android.net.Uri
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.free.android.app.coolappslibrary.activites.CoolAppsActivity
import com.free.android.app.coolappslibrary.adapters.CoolAppsAdapter
import com.free.android.app.coolappslibrary.utils.CoolApps
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppJobsTest {

    @Test
    fun backPressOpensTheMoreAppsScreenFedByTheCatalog() {
        val activity = Host.launch().get()
        Host.act(activity, "back")
        assertTrue(activity.isFinishing)
        val intent = Host.startedActivity()!!
        assertEquals(CoolAppsActivity::class.java.name, intent.component!!.className)

        val moreApps = Robolectric.buildActivity(CoolAppsActivity::class.java, intent).setup().get()
        val list = moreApps.findViewById<RecyclerView>(R.id.coolAppsRecyclerView)
        // The catalog arrives on another thread, so the list is polled until all three served rows
        // are there.
        Host.waitFor { list.adapter!!.itemCount == 3 }
        // Drawing frames for 200 ms lets the rows lay out before a child row is read.
        Host.frames(moreApps, 200)
        val title = list.getChildAt(1).findViewById<TextView>(R.id.cool_apps_title_tv)
        assertEquals("Altimeter", title.text.toString())

        // scrolling binds a row again and again: it shows again, and soon however often it was bound
        val card = list.getChildAt(0)
        val adapter = list.adapter as CoolAppsAdapter
        // Ten binds of the same holder in a row must still end with the card fully shown; alpha 1
        // is how the test sees the fade finished.
        repeat(10) { adapter.bindViewHolder(list.getChildViewHolder(card) as CoolAppsAdapter.ViewHolder, 0) }
        Host.waitFor { card.alpha == 1f }
        Thread.sleep(2200) // the cards' staggered starts are over
        Host.idle()
        adapter.bindViewHolder(list.getChildViewHolder(card) as CoolAppsAdapter.ViewHolder, 0)
        // After the staggered starts, a single bind must bring the card back to alpha 1 within a
        // second.
        val bound = System.currentTimeMillis()
        Host.waitFor { card.alpha == 1f }
        assertTrue(System.currentTimeMillis() - bound < 1000)

        list.getChildAt(1).performClick()
        assertEquals(Uri.parse("market://details?id=com.example.altimeter"), Host.startedActivity()!!.data)
        moreApps.findViewById<TextView>(R.id.cool_apps_close_tv).performClick()
        assertTrue(Host.startedActivity()!!.hasCategory(Intent.CATEGORY_HOME))
    }

    @Test
    fun moreAppsScreenRunsTheGivenFinishCallbackOnClose() {
        Host.launch()
        var finished = false
        // The callback has to survive the garbage collection between build() and the screen's
        // start, since the screen is built without an intent.
        CoolApps.Builder().setFinishCallback { finished = true }.build()
        System.gc()
        val moreApps = Robolectric.buildActivity(CoolAppsActivity::class.java).setup().get()
        moreApps.findViewById<TextView>(R.id.cool_apps_close_tv).performClick()
        assertTrue(finished)
    }

    @Test
    fun rateDialogComesOnTheFourthLaunchAndOpensTheStore() {
        repeat(3) {
            // Each launch counts as one start; the first three, destroyed at once, must show no
            // rating prompt.
            Host.launch().destroy()
            assertFalse(Host.dialog()?.findViewById<TextView>(android.R.id.message)?.text?.contains("rate") == true)
        }
        val activity = Host.launch().get()
        assertEquals("Rate this app", Host.dialog()!!.findViewById<TextView>(
            activity.resources.getIdentifier("alertTitle", "id", "android")).text.toString())
        // button1 is the platform id of the dialog's positive button.
        Host.act(activity, "button1")
        assertEquals(Uri.parse("market://details?id=com.quanoria.android.apps.gps.coordinates"), Host.startedActivity()!!.data)
    }

    @Test
    fun tourRunsOnTheFirstStartAndAgainFromTheDrawer() {
        val activity = Host.launch(firstRun = true).get()
        // 1600 ms lets the tour's first step appear.
        Host.idle(1600)
        assertTrue(Host.screenTexts(activity.window.decorView).contains(activity.getString(R.string.guide1)))
        // while the tour runs, a tap shows the next step instead of acting
        Host.act(activity, "tab_settings")
        val texts = Host.screenTexts(activity.window.decorView)
        assertTrue(texts.toString(), texts.contains(activity.getString(R.string.guide3)))
        assertFalse(texts.contains(activity.getString(R.string.guide1)))
        // The tab selection stays unchanged because the tap only advanced the tour.
        assertEquals(R.id.tab_main, activity.findViewById<com.google.android.material.bottomnavigation.BottomNavigationView>(R.id.navigation).selectedItemId)

        // Five more touches step through the rest of the tour, after which the drawer is open.
        repeat(5) { Host.act(activity, "touch") }
        Host.frames(activity)
        assertTrue(activity.findViewById<androidx.drawerlayout.widget.DrawerLayout>(R.id.drawer_layout).isDrawerOpen(androidx.core.view.GravityCompat.START))

        // The drawer's help item starts the tour again from its first step.
        Host.act(activity, "draw_help")
        Host.idle(600)
        assertTrue(Host.screenTexts(activity.window.decorView).contains(activity.getString(R.string.guide1)))
    }
}
