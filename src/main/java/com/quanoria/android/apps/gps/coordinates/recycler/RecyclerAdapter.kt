/*
 * Binds saved locations to list rows and acts on them: opening a map, sharing as text, deleting
 * one or all, and exporting the whole list to a KML file. The adapter holds the mutable location
 * list that every step reads. onBindViewHolder stores each row's position in the tags of its map
 * and share icons, and onClick reads that tag back to pick the entry. Map and share actions are
 * handed as callbacks to the advert viewer's interstitial check. Deletions change the database and
 * the list together, then tell the RecyclerView which rows moved.
 */
package com.quanoria.android.apps.gps.coordinates.recycler

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.text.TextUtils.htmlEncode
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.quanoria.android.apps.ads.AdvertViewer
import com.quanoria.android.apps.gps.coordinates.R
import com.quanoria.android.apps.gps.coordinates.application.ApplicationContext
import com.quanoria.android.apps.gps.coordinates.database.LocationData
import com.quanoria.android.apps.gps.coordinates.database.LocationDataDatabase
import com.quanoria.android.apps.gps.coordinates.objects.FileTool
import com.quanoria.android.apps.gps.coordinates.objects.TimeConverter
import com.quanoria.android.apps.gps.coordinates.settings.SettingsTools

import java.io.File
import java.io.FileWriter
import java.util.ArrayList

/**
 * Adapter for the list of saved locations. Two view holders are used; which one is created depends
 * on the variant of the item layout that gets inflated.
 *
 * @param advertViewer AdvertViewer object to show an interstitial ad before opening maps or sharing
 * @param activity Parent activity used to start the share chooser and maps and to show the remove dialog
 */
class RecyclerAdapter constructor(
    private var locations : ArrayList<LocationData>,
    private val advertViewer : AdvertViewer?,
    private val activity: Activity?,
    private val database: LocationDataDatabase?
) : RecyclerView.Adapter<RecyclerAdapter.ViewHolder>(), View.OnClickListener {

    /**
     * Finds the clicked row from the view tag set in onBindViewHolder, and a view without a tag
     * falls back to 0. An index at or past the item count returns without acting, for example tag
     * 3 in a list of three.
     */
    override fun onClick(view: View?) {
        val index = (view?.tag ?: 0) as Int
        if(index >= itemCount) return
        val data = locations[index]
        // If the advert viewer is null, neither icon does anything, because the action only runs
        // inside its callback.
        when(view?.id) {
            R.id.maps -> advertViewer?.checkInterstitial {
                goToMaps(data)
            }
            R.id.share -> advertViewer?.checkInterstitial {
                shareData(data)
            }
        }
    }

    /**
     * Only one layout is inflated, and the resource variant in use decides the holder. If it
     * contains latLngTV, it gets SmallViewHolder's combined fields; otherwise it gets
     * BigViewHolder's split fields.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.model_location_layout, parent, false)
        val viewHolder = if(view.findViewById<TextView>(R.id.latLngTV) != null) {
            SmallViewHolder(view)
        } else {
            BigViewHolder(view)
        }
        // The adapter itself listens to every icon, so onClick tells them apart by view id.
        viewHolder.share.setOnClickListener(this)
        viewHolder.maps.setOnClickListener(this)
        return viewHolder
    }

    /**
     * Builds the plain-text share body in blocks separated by blank lines. It holds coordinates in
     * the format from SettingsTools, a map link with raw decimal degrees, optional altitude, the
     * address parts present, then accuracy, timestamp and a closing footer. Returns an empty
     * string when no application context is set.
     */
    private fun getShareText(locationData: LocationData) : String {
        val context = ApplicationContext.appContext ?: return ""
        val pair = SettingsTools.convertLatLng(locationData.latitude, locationData.longitude)

        val buffer = StringBuffer()
        buffer.append("${context.getString(R.string.latitude)} (LAT): ${pair.first}\n")
        buffer.append("${context.getString(R.string.longitude)} (LONG): ${pair.second}\n")
        buffer.append("https://maps.google.com/?q=${locationData.latitude},${locationData.longitude}\n\n")
        locationData.altitude?.let {
            buffer.append("${context.getString(R.string.altitude)}: ${SettingsTools.shortenAccuracy(it)}\n")
        }
        // A blank line closes the altitude block only when one was written.
        if(locationData.altitude != null) buffer.append("\n")

        // Street and postcode lines each need both of their parts, and with either one missing the
        // whole line is left out.
        if(locationData.street != null && locationData.featureName != null) buffer.append("${context.getString(R.string.street)}: ${locationData.street} ${locationData.featureName}\n")
        if(locationData.countryPostal != null && locationData.city != null) buffer.append("${context.getString(R.string.postcode)}: ${locationData.countryPostal} ${locationData.city}\n")
        locationData.country?.let {
            buffer.append("${context.getString(R.string.country)}: $it\n")
        }
        if(locationData.street != null || locationData.countryPostal != null || locationData.country != null) {
            buffer.append("\n")
        }
        locationData.accuracy?.let {
            buffer.append("${context.getString(R.string.accuracy)}: ${SettingsTools.shortenAccuracy(it.toDouble())}\n")
        }
        buffer.append("${context.getString(R.string.time)}: ${TimeConverter.getTime(locationData.date)}, " +
                "${TimeConverter.getDate(locationData.date)}, ${TimeConverter.getYear(locationData.date)}\n")

        buffer.append("\n--------------\n\n")
        buffer.append("${context.getString(R.string.appNameCoordinates)} - ${context.getString(R.string.recTitle)}\n")
        buffer.append("http://share.example/app\n")

        return buffer.toString()
    }

    /**
     * Builds the same content as the share text, but as HTML paragraphs for a KML description,
     * with no blank-line separators and no footer.
     */
    private fun getKmlText(locationData: LocationData) : String {
        val context = ApplicationContext.appContext ?: return ""
        val pair = SettingsTools.convertLatLng(locationData.latitude, locationData.longitude)

        val buffer = StringBuffer()
        buffer.append("<p>${context.getString(R.string.latitude)} (LAT): ${pair.first}</p>")
        buffer.append("<p>${context.getString(R.string.longitude)} (LONG): ${pair.second}</p>")
        buffer.append("<p>https://maps.google.com/?q=${locationData.latitude},${locationData.longitude}</p>")
        locationData.altitude?.let {
            buffer.append("<p>${context.getString(R.string.altitude)}: ${SettingsTools.shortenAccuracy(it)}</p>")
        }

        // Saved texts are escaped, so an ampersand or angle bracket in them keeps the KML well-formed.
        if(locationData.street != null && locationData.featureName != null) buffer.append("<p>${context.getString(R.string.street)}: ${htmlEncode(locationData.street)} ${htmlEncode(locationData.featureName)}</p>")
        if(locationData.countryPostal != null && locationData.city != null) buffer.append("<p>${context.getString(R.string.postcode)}: ${htmlEncode(locationData.countryPostal)} ${htmlEncode(locationData.city)}</p>")
        locationData.country?.let {
            buffer.append("<p>${context.getString(R.string.country)}: ${htmlEncode(it)}</p>")
        }
        locationData.accuracy?.let {
            buffer.append("<p>${context.getString(R.string.accuracy)}: ${SettingsTools.shortenAccuracy(it.toDouble())}</p>")
        }
        buffer.append("<p>${context.getString(R.string.time)}: ${TimeConverter.getTime(locationData.date)}, " +
                "${TimeConverter.getDate(locationData.date)}, ${TimeConverter.getYear(locationData.date)}</p>")
        return buffer.toString()
    }

    /**
     * Writes every location to Gps_data.kml under FileTool.kmlPath, replacing any earlier file
     * because FileWriter truncates it. Returns false when the folder can't be created, the list is
     * empty, or writing throws; in that last case the error is only printed.
     */
    fun saveDataToFile() : Boolean {
        if(!FileTool.createFolders(FileTool.kmlPath) || locations.isEmpty()) return false

        try {
            val kmlFile = File(FileTool.kmlPath, "Gps_data.kml")
            val writer = FileWriter(kmlFile)
            writer.write(createKmlContent())
            writer.close()
            return true
        } catch (e : Throwable) {
            e.printStackTrace()
        }

        return false
    }

    /**
     * Wraps one Placemark per location, in list order, in a single named Folder inside the KML
     * root element. Returns an empty string without an application context.
     */
    private fun createKmlContent() : String {
        val context = ApplicationContext.appContext ?: return ""
        val buffer = StringBuilder()
        buffer.append("<kml xmlns=\"http://earth.google.com/kml/2.0\">")
        buffer.append("\n")
        buffer.append("<Folder>")
        buffer.append("\n")
        buffer.append("<name>${context.getString(R.string.myLocalization)}</name>")
        buffer.append("\n")
        for(locationData in locations) {
            buffer.append(createKmlItem(locationData))
        }
        buffer.append("</Folder>")
        buffer.append("\n")
        buffer.append("</kml>")
        return buffer.toString()
    }

    /**
     * The Placemark name falls back to ---, as in the list rows, and is escaped like the address
     * texts.
     */
    private fun createKmlItem(locationData: LocationData) : String {
        val buffer = StringBuilder()
        buffer.append("<Placemark>")
        buffer.append("\n")
        buffer.append("<description>")
        buffer.append(getKmlText(locationData))
        buffer.append("</description>")
        buffer.append("\n")
        buffer.append("<name>${htmlEncode(locationData.name ?: "---")}</name>")
        buffer.append("\n")
        buffer.append("<Point>")
        buffer.append("\n")
        // KML orders a point as longitude then latitude, so latitude 52.5 and longitude 13.4
        // become 13.4,52.5, with no altitude part.
        buffer.append("<coordinates>")
        buffer.append(locationData.longitude)
        buffer.append(",")
        buffer.append(locationData.latitude)
        buffer.append("</coordinates>")
        buffer.append("\n")
        buffer.append("</Point>")
        buffer.append("\n")
        buffer.append("</Placemark>")
        buffer.append("\n")
        return buffer.toString()
    }

    /**
     * Sends the share text through a chooser, using the location name as subject, or an empty
     * subject when it has none. Without an activity nothing is started.
     */
    private fun shareData(locationData: LocationData) {
        val subject = locationData.name ?: ""
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "text/plain"
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
        shareIntent.putExtra(Intent.EXTRA_TEXT, getShareText(locationData))
        activity?.startActivity(Intent.createChooser(shareIntent, activity.getString(R.string.chooser)))
    }

    private fun goToMaps(location: LocationData) {
        try {
            val name = location.name ?: ""
            // Uses a geo URI query with the label in parentheses, so latitude 52.5, longitude 13.4
            // and name Home give geo:0,0?q=52.5,13.4(Home).
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=${location.latitude.toString().trimEnd()},${location.longitude.toString().trimEnd()}($name)"))
            // Restricting the intent to one package makes startActivity throw
            // ActivityNotFoundException when that app is missing. The catch below prints the error
            // and the tap then does nothing.
            intent.setPackage("com.google.android.apps.maps")
            activity?.startActivity(intent)
        } catch (e : Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * Writes the position into both icon tags on every bind so onClick finds the current entry,
     * which means rows must be rebound whenever positions shift. The city line needs postcode,
     * city and country all set, else it shows ---.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val data = locations[position]
        val pair = SettingsTools.convertLatLng(data.latitude, data.longitude)

        holder.nameTv.text = data.name ?: "---"
        holder.maps.tag = position
        holder.share.tag = position
        holder.streetTV.text = if(data.street != null && data.featureName != null) "${data.street} ${data.featureName}" else "---"
        holder.postCodeCityTV.text = if(data.countryPostal != null && data.city != null && data.country != null) "${data.countryPostal} ${data.city} ${data.country}" else "---"
        // Only the fields of the holder type that was created are filled. They are nullable, so a
        // view absent from the layout is skipped.
        if(holder is SmallViewHolder) {
            holder.fullDateTV?.text = "${TimeConverter.getDate(data.date)}, ${TimeConverter.getYear(data.date)}, ${TimeConverter.getTime(data.date)}"
            holder.latLngTV?.text = "${pair.first} (LAT) | ${pair.second} (LONG)"
        } else if(holder is BigViewHolder) {
            holder.dateTV?.text = "${TimeConverter.getDate(data.date)}, ${TimeConverter.getYear(data.date)}"
            holder.hourTV?.text = TimeConverter.getTime(data.date)
            holder.latTV?.text = "${pair.first} (LAT)"
            holder.lngTV?.text = "${pair.second} (LONG)"
        }
    }

    /**
     * Asks for confirmation before deleting the row at position from both the database and the
     * list. Nothing happens when the activity is absent or finishing.
     */
    fun removeAt(position : Int) {
        var shouldNotify = true
        activity?.let {
            if(!it.isFinishing) {
                AlertDialog.Builder(it)
                    .setTitle(R.string.remove)
                    .setMessage(R.string.removeDesc)
                    .setPositiveButton(R.string.ok) { _, _ ->
                        shouldNotify = false
                        // The OK handler reads position only when pressed, so that index must
                        // still match the list at that moment.
                        database?.delete(locations[position])
                        locations.removeAt(position)
                        notifyItemRemoved(position)
                        // The rows below moved up one place, so they are bound again with their new positions.
                        notifyItemRangeChanged(position, locations.size - position)
                    }.setNegativeButton(R.string.cancel) { _ , _ -> }
                    .show().setOnDismissListener {
                        // Any close other than OK, such as Cancel or tapping outside, refreshes
                        // every row. After OK, the flag cleared in the handler skips this because
                        // the removal was already notified.
                        if(shouldNotify) notifyDataSetChanged()
                    }
            }
        }
    }

    /**
     * Clears the database and the list together and then redraws, leaving an empty list; no
     * confirmation is asked here.
     */
    fun removeAllLocations() {
        database?.deleteAll()
        locations.clear()
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = locations.size

    /**
     * Fields shared by both layouts are declared non-null, so the inflated layout must contain all
     * five ids or construction throws.
     */
    open class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val nameTv : TextView = view.findViewById(R.id.nameTV)
        val maps : ImageView = view.findViewById(R.id.maps)
        val share : ImageView = view.findViewById(R.id.share)
        val streetTV : TextView = view.findViewById(R.id.streetTV)
        val postCodeCityTV : TextView = view.findViewById(R.id.cityCountryTv)
    }

    /**
     * Holder for the layout variant with latLngTV, which shows date, year and time in one field
     * and both coordinates in another.
     */
    class SmallViewHolder(view : View) : ViewHolder(view) {

        val fullDateTV : TextView? = view.findViewById(R.id.fullDateTV)
        val latLngTV : TextView? = view.findViewById(R.id.latLngTV)

    }

    /**
     * Holder for the other variant, which shows date and hour in separate fields and latitude and
     * longitude in separate fields.
     */
    class BigViewHolder constructor(view: View) : ViewHolder(view) {

        val dateTV : TextView? = view.findViewById(R.id.dateTV)
        val hourTV : TextView? = view.findViewById(R.id.hourTV)
        val latTV : TextView? = view.findViewById(R.id.latTV)
        val lngTV : TextView? = view.findViewById(R.id.lngTV)

    }

}
