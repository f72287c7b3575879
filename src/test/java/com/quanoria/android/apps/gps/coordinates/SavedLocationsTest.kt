/*
 * Tests saved locations: saving the current fix, unlocking the list through the rewarded dialog,
 * opening maps and sharing a row, swipe and bulk deletion, and the KML export. Rows are seeded and
 * checked straight in the database through Saved, while the screens are driven through Host. Row
 * tests call openList first, because the list stays locked until that dialog is confirmed.
 */
package com.quanoria.android.apps.gps.coordinates

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.quanoria.android.apps.gps.coordinates.database.LocationData
import com.quanoria.android.apps.gps.coordinates.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import javax.xml.parsers.DocumentBuilderFactory

@RunWith(RobolectricTestRunner::class)
class SavedLocationsTest {

    /**
     * A row with every field set, so the shared text and the KML show each label.
     */
    private val warsaw = LocationData(52.2297, 21.0122, 4f, 110.0, 1_700_000_000_000, "Warsaw", "Main Street", "7",
        "Mazovia", "Poland", "00-001", "Office")
    /**
     * A row with only position and time, for the null paths: an empty maps label and a "---" KML
     * name.
     */
    private val krakow = LocationData(50.0614, 19.9366, null, null, 1_700_000_000_000, null, null, null,
        null, null, null, null)

    private fun openList(activity: MainActivity): RecyclerView {
        Host.act(activity, "tab_saved_locations")
        Host.act(activity, "button1") // watch the video that unlocks the list
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        // The adapter is attached only after the database read returns, so the test polls for it;
        // the frames then lay out the rows that getChildAt reads.
        Host.waitFor { list.adapter != null }
        return list.also { Host.frames(activity, 100) }
    }

    /**
     * row counts laid-out children, not adapter positions, so it works only while all rows are on
     * screen.
     */
    private fun rowView(list: RecyclerView, row: Int, id: Int) = list.getChildAt(row).findViewById<View>(id)

    /**
     * Unwraps the chooser the app starts to get the real share intent.
     */
    private fun sharedIntent(): Intent = Host.startedActivity()!!.getParcelableExtra(Intent.EXTRA_INTENT)!!

    @Test
    fun saveNamesTheCurrentFix() {
        val activity = Host.launch().get()
        Host.act(activity, "action_add_location")
        assertEquals(activity.getString(R.string.noDataSave), Host.toast())
        // With no fix the save is refused with a toast, and no naming dialog opens.
        assertNull(Host.dialog())

        Host.fix(52.2297, 21.0122, altitude = 110.0)
        Host.act(activity, "action_add_location")
        Host.act(activity, "type:Home")
        Host.act(activity, "button1")
        assertEquals(activity.getString(R.string.locationSaved), Host.toast())
        Host.act(activity, "action_add_location")
        Host.act(activity, "button1")
        val rows = Saved.rows()
        // Rows come back in save order; the second, saved with no typed name, stores null rather
        // than an empty string.
        assertEquals(listOf("Home", null), rows.map { it.name })
        assertEquals(52.2297, rows[0].latitude, 0.0)
        assertEquals(110.0, rows[0].altitude!!, 0.0)
        // No accuracy was passed to this fix, yet 5 is stored, so the value comes from Host.fix's
        // default.
        assertEquals(5f, rows[0].accuracy)
    }

    @Test
    fun listOpensThroughTheRewardedLock() {
        val activity = Host.launch().get()
        Host.act(activity, "tab_saved_locations")
        assertEquals(activity.getString(R.string.lockedDesc),
            Host.dialog()!!.findViewById<TextView>(android.R.id.message).text.toString())
        assertTrue(activity.supportFragmentManager.fragments.none { it.javaClass.simpleName == "RecycleFragment" })

        Host.act(activity, "button1")
        Host.waitFor { activity.findViewById<View>(R.id.textNoData)?.isShown == true }
        assertEquals(activity.getString(R.string.savedLocations), activity.supportActionBar!!.title)

        // unlocked: the drawer item opens the list at once
        Host.act(activity, "tab_main")
        Host.act(activity, "draw_saved_pos")
        // The unlock outlasts leaving the list: no dialog appears the second time.
        assertNull(Host.dialog())
        assertTrue(activity.findViewById<View>(R.id.textNoData) != null)
    }

    @Test
    fun rowOpensMapsAndSharesText() {
        Saved.add(warsaw)
        val activity = Host.launch().get()
        val list = openList(activity)
        val name = rowView(list, 0, R.id.nameTV) as TextView
        assertEquals("Office", name.text.toString())

        rowView(list, 0, R.id.maps).performClick()
        Host.idle()
        val maps = Host.startedActivity()!!
        // The maps intent is started directly, with the row's name as the geo label.
        assertEquals(Uri.parse("geo:0,0?q=52.2297,21.0122(Office)"), maps.data)
        assertEquals("com.google.android.apps.maps", maps.`package`)

        rowView(list, 0, R.id.share).performClick()
        Host.idle()
        val share = sharedIntent()
        assertEquals("Office", share.getStringExtra(Intent.EXTRA_SUBJECT))
        val text = share.getStringExtra(Intent.EXTRA_TEXT)!!
        // The shared text opens with the coordinates in degrees, minutes and seconds.
        assertTrue(text, text.startsWith("Latitude (LAT): N 52°13'46.92\"\nLongitude (LONG): E 21°0'43.92\"\n"))
        // The street line joins thoroughfare and number; the postcode line joins postcode and
        // city.
        assertTrue(text, text.contains("Street: Main Street 7\nPostcode: 00-001 Warsaw\nCountry: Poland\n"))
        assertTrue(text, text.contains("Altitude: 110 m\n") && text.contains("Accuracy: 4 m\n"))
    }

    @Test
    fun swipeDeletesARowAfterConfirmAndCancelKeepsIt() {
        Saved.add(warsaw, krakow)
        val activity = Host.launch().get()
        val list = openList(activity)
        Host.act(activity, "swipe:0")
        assertEquals(activity.getString(R.string.removeDesc),
            Host.dialog()!!.findViewById<TextView>(android.R.id.message).text.toString())
        // Cancel closes the dialog, and the swiped row stays in both the adapter and the database.
        Host.act(activity, "button2")
        Host.frames(activity, 500)
        assertEquals(2, list.adapter!!.itemCount)
        assertEquals(2, Saved.rows().size)

        Host.act(activity, "swipe:0")
        Host.act(activity, "button1")
        // Confirming removes the first row, Warsaw, so only the nameless Krakow row remains.
        assertEquals(1, list.adapter!!.itemCount)
        assertEquals(listOf(null), Saved.rows().map { it.name })
        // the row that moved up opens its own place
        Host.frames(activity, 500)
        rowView(list, 0, R.id.maps).performClick()
        Host.idle()
        // A null name yields an empty label in the parentheses.
        assertEquals(Uri.parse("geo:0,0?q=50.0614,19.9366()"), Host.startedActivity()!!.data)
    }

    @Test
    fun deleteAllEmptiesTheList() {
        Saved.add(warsaw, krakow)
        val activity = Host.launch().get()
        val list = openList(activity)
        assertEquals(2, list.adapter!!.itemCount)
        Host.act(activity, "action_delete")
        Host.act(activity, "button1")
        assertEquals(0, list.adapter!!.itemCount)
        assertTrue(activity.findViewById<View>(R.id.textNoData).isShown)
        assertEquals(0, Saved.rows().size)
    }

    @Test
    fun shareAllSendsAKmlFileThroughTheFileProvider() {
        // The third row carries & and < in its texts to check escaping.
        Saved.add(warsaw, krakow, krakow.copy(name = "Bed & Breakfast", street = "<Rynek>", featureName = "1"))
        val activity = Host.launch().get()
        openList(activity)
        Host.act(activity, "action_share")
        val ask = shadowOf(activity).lastRequestedPermission
        // 8 is the request code of the storage permission that is asked for before the export file
        // is written.
        assertEquals(8, ask.requestCode)
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), ask.requestedPermissions.toList())

        Host.act(activity, "allow")
        val share = sharedIntent()
        val uri = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", uri.scheme)
        assertEquals("com.quanoria.android.apps.gps.coordinates.application.GenericFileProvider", uri.authority)
        val kml = activity.contentResolver.openInputStream(uri)!!.use { it.reader().readText() }
        assertTrue(kml, kml.startsWith("<kml xmlns=\"http://earth.google.com/kml/2.0\">\n<Folder>\n<name>My location</name>\n"))
        // KML writes longitude before latitude.
        assertTrue(kml, kml.contains("<name>Office</name>\n<Point>\n<coordinates>21.0122,52.2297</coordinates>"))
        // A row with no name is written as "---".
        assertTrue(kml, kml.contains("<name>---</name>\n<Point>\n<coordinates>19.9366,50.0614</coordinates>"))
        assertTrue(kml, kml.trimEnd().endsWith("</Folder>\n</kml>"))
        // markup characters in saved texts stay text: the file is well-formed XML
        val parsed = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(kml.byteInputStream())
        // Name elements come in document order: the folder's "My location", then Office, ---, and
        // the third row, so item 3 holds the ampersand.
        assertEquals("Bed & Breakfast", parsed.getElementsByTagName("name").item(3).textContent)
        assertTrue(kml, parsed.getElementsByTagName("description").item(2).textContent.contains("Street: <Rynek> 1"))
    }
}
