/*
 * Shows stored locations as rows in a RecyclerView, lets each row share its details as text or
 * open them on a map, and writes the whole list to a KML file. Each row's two buttons carry the
 * row position as a tag, and onClick reads it back to pick the LocationModel. getShareText builds
 * one text block that serves both the share intent and every KML placemark description, while
 * getName gives the label used in rows, share text and the map pin. A single removal goes through
 * a confirmation dialog that deletes from the database before changing the in-memory list;
 * removeAllLocations clears both at once.
 */
package com.quanoria.android.apps.gps.coordinates.activities.recycler

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.RecyclerView
import android.text.TextUtils.htmlEncode
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.quanoria.android.apps.ads.AdvertViewer
import com.quanoria.android.apps.gps.coordinates.R
import com.quanoria.android.apps.gps.coordinates.database.AppDatabase
import com.quanoria.android.apps.gps.coordinates.model.LocationModel
import com.quanoria.android.apps.gps.coordinates.objects.FileTool
import com.quanoria.android.apps.gps.coordinates.objects.SettingsTools
import com.quanoria.android.apps.gps.coordinates.objects.TimeConverter
import java.io.File
import java.io.FileWriter

/**
 * locations is changed in place by removals, so getItemCount and the notify calls always follow
 * it; advertViewer and database may be null, and each use goes through a safe call.
 */
class RecyclerAdapter(private var locations: ArrayList<LocationModel>, private val advertViewer: AdvertViewer?,
                      private val activity: Activity, private val database: AppDatabase?) :
    RecyclerView.Adapter<RecyclerAdapter.ViewHolder>(), View.OnClickListener {

    /**
     * The adapter itself listens on both buttons, so the listeners are set once per created holder
     * rather than on every bind.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.model_location_layout, parent, false)
        val viewHolder = ViewHolder(v)
        viewHolder.shareBT.setOnClickListener(this)
        viewHolder.mapBT.setOnClickListener(this)
        return viewHolder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val data = locations[position]
        holder.nameTv.text = getName(data)
        holder.mainLayout.isClickable = false
        // Holders are recycled, so the tags are rewritten on every bind; otherwise a click would
        // act on the row the holder showed before.
        holder.mapBT.tag = position
        holder.shareBT.tag = position
        holder.dateTV.text = TimeConverter.getDate(data.time).plus(", ").plus(TimeConverter.getYear(data.time))
        holder.timeUtcTV.text = TimeConverter.getTime(data.time)
        holder.longitudeTv.text = data.longitude.toString()
        holder.latitudeTV.text = data.latitude.toString()
        // For example, street "Main St" with featureName "5" shows "Main St 5,"; the check below
        // replaces the whole line whenever street is empty, even if featureName is not.
        holder.streetTV.text = data.street.plus(" ").plus(data.featureName).plus(",")
        holder.postCodeCity.text = data.countryPostal.plus(" ").plus(data.city).plus(", ")
        holder.country.text = data.country

        if (data.street.isEmpty()) {
            holder.streetTV.text = activity.getString(R.string.nophoto)
        }
        // Visibility is set in both branches because a recycled holder could still be GONE from an
        // earlier row with no postal code.
        if (data.countryPostal.isEmpty()) {
            holder.postCodeCity.visibility = View.GONE
        } else {
            holder.postCodeCity.visibility = View.VISIBLE
        }
    }

    override fun getItemCount(): Int {
        return locations.size
    }

    override fun onClick(view: View?) {
        // A view without a tag falls back to position 0; the bound check below drops clicks on
        // positions the list no longer holds.
        val position = (view?.tag ?: 0) as Int
        if (position >= itemCount) {
            return
        }
        val locationData = locations[position]
        when (view?.id) {
            // The action runs inside the callback given to checkInterstitial; when advertViewer is
            // null the safe call skips it, so neither button does anything.
            R.id.shareClick -> advertViewer?.checkInterstitial {
                shareData(locationData)
            }
            R.id.mapClick -> advertViewer?.checkInterstitial {
                goToMaps(locationData)
            }
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * Each view is looked up once per holder and kept, so binding only sets text, tags and
         * visibility.
         */
        val nameTv: TextView = itemView.findViewById(R.id.nameTV) as TextView
        val dateTV: TextView = itemView.findViewById(R.id.dateDateYearTV) as TextView
        val timeUtcTV: TextView = itemView.findViewById(R.id.timeTV) as TextView
        val streetTV: TextView = itemView.findViewById(R.id.streetTV) as TextView
        val postCodeCity: TextView = itemView.findViewById(R.id.postCodeCityTv) as TextView
        val country: TextView = itemView.findViewById(R.id.countryTV) as TextView
        val longitudeTv: TextView = itemView.findViewById(R.id.longitudeTV) as TextView
        val latitudeTV: TextView = itemView.findViewById(R.id.latitudeTV) as TextView
        val mapBT: ImageView = itemView.findViewById(R.id.mapClick) as ImageView
        val shareBT: ImageView = itemView.findViewById(R.id.shareClick) as ImageView
        val mainLayout: ConstraintLayout = itemView.findViewById(R.id.mainLayout) as ConstraintLayout
    }

    private fun getShareText(locationData: LocationModel): String {
        val latLngConverted = SettingsTools.convertLatLng(locationData.latitude, locationData.longitude)
        // The format has 17 placeholders, one per argument, in this order: name, then label and
        // value lines, with each converted coordinate form on its own line below the raw latitude
        // or longitude.
        return String.format(
            "%s \n%s: %s \n%s \n%s: %s \n%s \n%s: %s\n%s: %s\n%s: %s\n%s: %s\n%s: %s\n",
            getName(locationData),
            activity.getString(R.string.latitudeInfo),
            SettingsTools.shortenCoordinate(locationData.latitude),
            latLngConverted.first,
            activity.getString(R.string.longitudeInfo),
            SettingsTools.shortenCoordinate(locationData.longitude),
            latLngConverted.second,
            activity.getString(R.string.altitudeInfo),
            SettingsTools.shortenAccuracy(locationData.accuracy),
            activity.getString(R.string.timeInfo),
            TimeConverter.getTime(locationData.time).plus(", ").plus(TimeConverter.getDate(locationData.time))
                .plus(", ").plus(TimeConverter.getYear(locationData.time)),
            activity.getString(R.string.street),
            locationData.street + " " + locationData.featureName,
            activity.getString(R.string.postCode),
            locationData.countryPostal + " " + locationData.city,
            activity.getString(R.string.country),
            locationData.country
        )
    }

    fun saveDataToFile() : Boolean {
        // createFolders runs first, so the folders are made even when the list is empty; in that
        // case the method returns false and no file is written.
        return if (FileTool.createFolders(FileTool.kmlPath) && locations.isNotEmpty()) {
            try {
                val filePath = File(FileTool.kmlPath, "Gps_data.kml")
                // FileWriter without append truncates, so each export replaces the previous
                // Gps_data.kml; any error while writing is printed and turns into false.
                val fileWriter = FileWriter(filePath)
                fileWriter.write(createKmlContent())
                fileWriter.close()
                true
            } catch (th: Throwable) {
                th.printStackTrace()
                false
            }
        } else {
            false
        }
    }

    private fun createKmlContent(): String {
        val stringBuilder = StringBuilder()
        stringBuilder.append("<kml xmlns=\"http://earth.google.com/kml/2.0\">").append("\n")
        stringBuilder.append("<Folder>").append("\n")
        stringBuilder.append("<name>").append(activity.getString(R.string.my_pos)).append("</name>").append("\n")
        // Placemarks follow the list order, one per location.
        locations.forEach { location -> stringBuilder.append(createKmlItem(location)) }
        stringBuilder.append("</Folder>").append("\n")
        stringBuilder.append("</kml>")
        return stringBuilder.toString()
    }

    private fun createKmlItem(locationData: LocationModel): String {
        // KML wants longitude before latitude, so latitude 52.5 and longitude 13.4 give
        // "13.4,52.5"; text fields pass through htmlEncode so that characters such as < and & keep
        // the XML well formed. The name uses isBlocked directly rather than getName.
        return "<Placemark>\n" +
                "<description>" + htmlEncode(getShareText(locationData)) + "</description>\n" +
                "<name>" + htmlEncode(locationData.isBlocked) + "</name>\n" +
                "<Point>\n" +
                "<coordinates>" + locationData.longitude + "," +locationData.latitude+ "</coordinates>\n" +
                "</Point>\n" +
                "</Placemark>\n"

    }

    private fun shareData(locationData: LocationModel) {
        val textTitle = activity.getString(R.string.messageTitle)
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_SUBJECT, textTitle)
        intent.putExtra(Intent.EXTRA_TEXT, getShareText(locationData))
        // The chooser lets the user pick any app that accepts plain-text sends.
        val chooser = Intent.createChooser(intent, activity.getString(R.string.chooser))
        activity.startActivity(chooser)
    }

    private fun goToMaps(locData: LocationModel) {
        try {
            val name = getName(locData)
            val latitude = locData.latitude.toString().trimEnd()
            val longitude = locData.longitude.toString().trimEnd()

            // The q parameter carries the coordinates, with the name in parentheses as the pin
            // label.
            val gmmIntentUri = Uri.parse("geo:0,0?q=$latitude,$longitude($name)")
            val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
            // With the package set, startActivity throws if that app is missing; the catch below
            // prints the error and nothing opens.
            mapIntent.setPackage("com.google.android.apps.maps")
            activity.startActivity(mapIntent)
        } catch (th: Throwable) {
            th.printStackTrace()
        }
    }

    private fun getName(locationData: LocationModel): String {
        // isBlocked "Home" gives "Home", while "true" or an empty value gives "---".
        return if (locationData.isBlocked != "true" && locationData.isBlocked.isNotEmpty()) {
            locationData.isBlocked
        } else {
            "---"
        }
    }

    fun removeAt(position: Int) {
        // Nothing is removed here; removal only happens if the user confirms the dialog.
        dialogIfRemove(position)
    }

    private fun dialogIfRemove(position: Int) {
        try {
            // Refresh the list when the dialog closes without the item being removed
            var canMofity = true
            // When the activity is finishing, no dialog is shown and the list is not refreshed.
            if (!(activity.isFinishing)) {
                AlertDialog.Builder(activity)
                        .setTitle(R.string.remove_title)
                        .setMessage(R.string.remove_description)
                        .setPositiveButton(android.R.string.ok) { _, _ ->
                            canMofity = false
                            // The model is read and deleted from the database before
                            // locations.removeAt shifts the later indexes. For example, with 5
                            // items and position 1, the size drops to 4 and rows 1 to 3 are
                            // rebound.
                            removeFromDatabase(locations[position])
                            locations.removeAt(position)
                            notifyItemRemoved(position)
                            // The rows below moved up one place, so they are bound again with their new positions.
                            notifyItemRangeChanged(position, locations.size - position)
                        }
                        .setNegativeButton(android.R.string.no) { dialog, _ ->
                            dialog.dismiss()
                        }.show()
                        .setOnDismissListener {
                            // Dismiss also fires after OK, so the cleared flag keeps that path to
                            // the item-level notifications instead of a full refresh.
                            if (canMofity) {
                                notifyDataSetChanged()
                            }
                        }
            }
        } catch (th: Throwable) {
            th.printStackTrace()
        }
    }

    private fun removeFromDatabase(locationModel: LocationModel) {
        // With no database, only the in-memory list changes when the dialog is confirmed.
        database?.delete(locationModel)
    }

    fun removeAllLocations() {
        // Without a database only the list is cleared, so the stored rows would show up again on
        // the next load.
        database?.deleteAll()
        locations.clear()
        notifyDataSetChanged()
    }
}
