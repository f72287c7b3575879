/*
 * Lists stored locations and lets the user delete one by swiping, delete all after confirming in a
 * dialog, or share them as a KML file. Once the view exists, it gets an ad viewer and the
 * database, then loads every row. The load callback switches to the UI thread and sets up the
 * adapter, layout manager, divider and swipe helper. Sharing starts in preShareKml, which either
 * writes the file through the adapter and opens a chooser, or requests storage permission.
 * checkPermissions then repeats the write-and-share step once it is given a granted result.
 */
package com.quanoria.android.apps.gps.coordinates.recycler

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.quanoria.android.apps.ads.AdvertViewer
import com.quanoria.android.apps.gps.coordinates.R
import com.quanoria.android.apps.gps.coordinates.database.LocationData
import com.quanoria.android.apps.gps.coordinates.database.LocationDataDatabase
import com.quanoria.android.apps.gps.coordinates.objects.FileTool
import com.quanoria.android.apps.gps.coordinates.objects.OneToast
import com.quanoria.android.apps.gps.coordinates.objects.PermissionUtils
import com.quanoria.android.apps.gps.coordinates.view.CustomDividerItemDecoration

class RecycleFragment : Fragment() {

    private var advertViewer: AdvertViewer? = null

    /**
     * Opened in onViewCreated and closed in onDestroy.
     */
    private var database: LocationDataDatabase? = null

    /**
     * Stays null until the database list arrives, so each call made through it before then does
     * nothing.
     */
    private var recyclerAdapter: RecyclerAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? = inflater.inflate(R.layout.content_places, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        activity?.apply {
            advertViewer = AdvertViewer.getAdvertViewer(this, null)
            database = LocationDataDatabase.getDatabase(this)
            getListFromDatabase()
        }
    }

    fun checkPermissions(grantResults: IntArray, requestCode: Int) {
        // Acts only on this request code with a granted first result; an empty result array or a
        // denial does nothing.
        if (requestCode == PermissionUtils.KML_STORAGE_PERMISSION && !grantResults.isEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // A false result and a still-null adapter both give null-or-false here, so both show
            // the no-data toast.
            if (recyclerAdapter?.saveDataToFile() == true) {
                shareKmlData()
            } else {
                OneToast.show(R.string.noDataShare)
            }
        }
    }

    fun preShareKml(activity: Activity) {
        val permissionsNeded = arrayListOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // With permission already held, the file is written and shared at once; otherwise the
        // request is made and checkPermissions finishes the job.
        if (PermissionUtils.checkPermissions(activity, permissionsNeded)) {
            if (recyclerAdapter?.saveDataToFile() == true) {
                shareKmlData()
            } else {
                OneToast.show(R.string.noDataShare)
            }
        } else {
            PermissionUtils.askForPermissions(
                    activity,
                    PermissionUtils.KML_STORAGE_PERMISSION,
                    permissionsNeded)
        }
    }

    private fun shareKmlData() {
        activity?.let { currentActivity ->
            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                // Attaches the file named Gps_data.kml, with its path turned into a shareable URI
                // by FileTool.
                putExtra(Intent.EXTRA_STREAM, FileTool
                        .parseUriToShare(FileTool.getKmlPathUri("Gps_data.kml"), currentActivity))
                // Without this flag, the receiving app could not read the attached URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                type = "text/*"
                putExtra(Intent.EXTRA_SUBJECT, getString(R.string.myLocalization))
            }
            startActivity(Intent.createChooser(shareIntent, getString(R.string.chooser)))
        }
    }

    override fun onDestroy() {
        database?.close()
        super.onDestroy()
    }

    fun initDialogToDeleteAllLocations() {
        try {
            activity?.apply {
                // Skips the dialog while the activity is finishing, and the surrounding catch only
                // logs any failure.
                if (!isFinishing){
                    AlertDialog.Builder(this)
                        .setTitle(R.string.remove)
                        .setMessage(R.string.removeDesc)
                        .setPositiveButton(android.R.string.ok) { _, _ -> recyclerAdapter?.removeAllLocations(); showEmptyText() }
                        .setNegativeButton(android.R.string.no) { _, _ -> }
                        .show()
                }
            }
        } catch (e: Throwable){
            e.printStackTrace()
        }
    }

    private fun getListFromDatabase() {
        // The result is delivered to a callback, so each view update is posted to the UI thread.
        database?.getAll {
            activity?.runOnUiThread {
                // The list arrives late; a view destroyed meanwhile has no list to fill.
                if (view != null) initRecyclerView(it)
            }
        }
    }

    private fun initRecyclerView(result: List<LocationData>) {
        activity?.apply {
            recyclerAdapter = RecyclerAdapter(result as ArrayList, advertViewer, this, database).also {
                view!!.findViewById<RecyclerView>(R.id.recyclerView)?.adapter = it
            }
            view!!.findViewById<RecyclerView>(R.id.recyclerView)?.layoutManager = LinearLayoutManager(this)
            view!!.findViewById<RecyclerView>(R.id.recyclerView)?.addItemDecoration(CustomDividerItemDecoration(this))
            // With no rows, the no-data text is shown straight away.
            if (result.isEmpty()) {
                showEmptyText()
            }
            val callback = object : SwipeToDeleteCallback(this) {
                override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                    // Removes the swiped row at its adapter position.
                    recyclerAdapter?.removeAt(viewHolder.adapterPosition)
                }
            }
            val swipeItemHelper = ItemTouchHelper(callback)
            swipeItemHelper.attachToRecyclerView(view!!.findViewById<RecyclerView>(R.id.recyclerView))
        }
    }

    private fun showEmptyText() {
        // Requires a live view; it is reached only from the list setup or the dialog.
        view!!.findViewById<TextView>(R.id.textNoData)?.visibility = View.VISIBLE
    }
}
