/*
 * Shows saved locations from a Room database in a swipe-to-delete list, with toolbar actions that
 * share them as a KML file or delete them all. onCreate sets up the toolbar and advert viewer,
 * builds the database and starts an asynchronous read whose result is handed back on the UI thread
 * to build the adapter. The adapter gets the list and the database, and does the row removal and
 * file export. Both menu actions run only as callbacks passed to the advert viewer's interstitial
 * check. onDestroy releases the advert viewer and the database.
 */
package com.quanoria.android.apps.gps.coordinates.activities

import android.Manifest
import android.app.AlertDialog
import android.arch.persistence.room.Room
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.support.v7.widget.helper.ItemTouchHelper
import android.view.Menu
import android.view.MenuItem
import android.view.View

import com.quanoria.android.apps.ads.AdvertViewer
import com.quanoria.android.apps.gps.coordinates.R
import com.quanoria.android.apps.gps.coordinates.activities.recycler.RecyclerAdapter
import com.quanoria.android.apps.gps.coordinates.activities.recycler.SwipeToDeleteCallback
import com.quanoria.android.apps.gps.coordinates.database.AppDatabase
import com.quanoria.android.apps.gps.coordinates.model.LocationModel
import com.quanoria.android.apps.gps.coordinates.objects.FileTool
import com.quanoria.android.apps.gps.coordinates.objects.OneToast
import com.quanoria.android.apps.gps.coordinates.objects.PermissionUtils
import kotlinx.android.synthetic.main.activity_places.*

class PlacesActivity : AppCompatActivity() {

    private var advertViewer: AdvertViewer? = null
    private var database: AppDatabase? = null

    // Stays null until the database read returns, so menu actions before then do nothing because
    // of the safe calls.
    private var recyclerAdapter: RecyclerAdapter? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_places)
        setSupportActionBar(toolbar)
        advertViewer = AdvertViewer.getAdvertViewer(this, R.id.adContainer)

        // The database is stored in a file named "locationsDB", and it is closed again in
        // onDestroy.
        database = Room.databaseBuilder(this, AppDatabase::class.java, "locationsDB")
                .build()

        getListFromDatabase()
    }

    override fun setSupportActionBar(toolbar: Toolbar?) {
        super.setSupportActionBar(toolbar)
        // Every toolbar passed to setSupportActionBar gets this back-arrow icon, and tapping it
        // acts like the system Back button.
        toolbar?.navigationIcon = ContextCompat.getDrawable(this, R.drawable.baseline_arrow_back_white_24)
        toolbar?.setNavigationOnClickListener {
            onBackPressed()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.places_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_share -> {
                advertViewer?.checkInterstitial { preShareKml() }
            }
            R.id.action_delete -> {
                advertViewer?.checkInterstitial { initDialogToDeleteAllLocations() }
            }

            else -> return super.onOptionsItemSelected(item)
        }
        // Returning true marks share and delete as handled, so the superclass never sees them.
        return true
    }


    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result is read because preShareKml asks for a single permission. A
        // denial, or an empty result from a cancelled request, does nothing.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Repeats the save-then-share step from preShareKml now that the write permission has
            // been granted.
            if (recyclerAdapter?.saveDataToFile() == true)
                shareKmlData()
            else
                OneToast.show(R.string.nophoto)
        }
    }

    private fun preShareKml() {
        // If the permission is missing, nothing is saved until onRequestPermissionsResult runs.
        if (PermissionUtils.checkPermissions(this, arrayListOf(Manifest.permission.WRITE_EXTERNAL_STORAGE))) {
            if (recyclerAdapter?.saveDataToFile() == true)
                shareKmlData()
            else
                OneToast.show(R.string.nophoto)
        } else {
            PermissionUtils.askForPermissions(this, PermissionUtils.KML_STORAGE_PERMISSION, arrayListOf(Manifest.permission.WRITE_EXTERNAL_STORAGE))
        }
    }

    private fun shareKmlData() {
        val shareIntent = Intent(Intent.ACTION_SEND)
        // The shared URI comes from the fixed name "Gps_data.kml", so this step goes after
        // saveDataToFile in both callers.
        val uri = FileTool.parseUriToShare(FileTool.getKmlPathUri("Gps_data.kml"), this)
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
        // Lets the app picked in the chooser read the shared URI.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        shareIntent.type = "text/*"
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.my_pos))
        this.startActivity(Intent.createChooser(shareIntent, getString(R.string.share_typical)))
    }

    override fun onResume() {
        super.onResume()
        advertViewer?.onResume()
    }

    override fun onPause() {
        super.onPause()
        advertViewer?.onPause()
    }

    override fun onDestroy() {
        advertViewer?.onDestroy()
        // Closed before super.onDestroy, after the advert viewer is released.
        database?.close()
        super.onDestroy()
    }

    private fun initDialogToDeleteAllLocations() {
        try {
            // Stops the dialog from being shown on a finishing activity. Anything the dialog code
            // throws is only printed.
            if (!isFinishing) {
                AlertDialog.Builder(this)
                        .setTitle(R.string.remove_title)
                        .setMessage(R.string.remove_description_longer)
                        .setPositiveButton(android.R.string.ok) { _, _ ->
                            recyclerAdapter?.removeAllLocations()
                            // The list is now empty, so the no-data text is shown.
                            showAnimationIfNull()
                        }
                        .setNegativeButton(android.R.string.no) { _, _ ->
                        }
                        .show()
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    private fun getListFromDatabase() {
        // The database callback runs off the main thread, so the list is built on the UI thread.
        database?.getAll {
            runOnUiThread {
                initRecyclerView(it)
            }
        }
    }

    internal fun initRecyclerView(result: List<LocationModel>) {
        // The cast needs getAll to return an ArrayList. The adapter keeps that list and removes
        // rows from it.
        recyclerAdapter = RecyclerAdapter(result as ArrayList<LocationModel>, advertViewer, this, database)
        recyclerView.adapter = recyclerAdapter
        recyclerView.layoutManager = LinearLayoutManager(this)
        // An empty first load shows the no-data text right away.
        if (result.isEmpty()) showAnimationIfNull()

        val swipeHandler = object : SwipeToDeleteCallback(this) {
            // Removes the swiped row by its current adapter position.
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, p1: Int) {
                (recyclerView.adapter as RecyclerAdapter).removeAt(viewHolder.adapterPosition)

            }
        }
        val itemTouchHelper = ItemTouchHelper(swipeHandler)
        itemTouchHelper.attachToRecyclerView(recyclerView)
    }

    private fun showAnimationIfNull() {
        // Only ever sets the text to VISIBLE. Nothing in this class hides it again.
        textNoData.visibility = View.VISIBLE
    }
}
