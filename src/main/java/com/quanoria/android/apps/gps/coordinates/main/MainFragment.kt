/*
 * Shows a cached GPS fix as labelled text fields, and long-pressing any field copies its text to
 * the clipboard. onViewCreated first attaches the long-press copiers. It then reads a CacheModel
 * from the fragment arguments under cacheKey, or uses an all-null model, shows it through
 * updateData and clears the arguments. updateData formats each value through SettingsTools.
 */
package com.quanoria.android.apps.gps.coordinates.main

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.quanoria.android.apps.ads.AdvertViewer
import com.quanoria.android.apps.gps.coordinates.R
import com.quanoria.android.apps.gps.coordinates.objects.OneToast
import com.quanoria.android.apps.gps.coordinates.settings.SettingsTools

@Suppress("unused")
class MainFragment : Fragment() {

    private var advertViewer: AdvertViewer? = null
    /**
     * Bundle key under which the CacheModel argument is looked up.
     */
    val cacheKey: String = "cacheKey"

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.content_main_activity, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs only while attached to an activity; inside apply, this is the activity handed to
        // getAdvertViewer.
        this.activity?.apply {
            advertViewer = AdvertViewer.getAdvertViewer(this, null)
            initViews()
            // A missing argument bundle or missing key gives an empty CacheModel, so updateData
            // renders null values instead of failing.
            val model = arguments?.getParcelable<CacheModel>(cacheKey) ?: CacheModel()
            updateData(model)
            // After clearing, a later onViewCreated on this same fragment finds no model and shows
            // the empty fallback.
            arguments?.clear()
        }

    }

    @SuppressLint("SetTextI18n")
    fun updateData(cacheModel: CacheModel) {
        requireView().findViewById<TextView?>(R.id.latitudeInfo_text)
            ?.text = getString(R.string.latitude) + " (LAT)"
        requireView().findViewById<TextView?>(R.id.longitudeInfo_text)
            ?.text = getString(R.string.longitude) + " (LONG)"
        // The returned pair's first element fills the converted latitude field and its second the
        // converted longitude field.
        val (dmsLatitude, dmsLongitude) = SettingsTools.convertLatLng(cacheModel.lat, cacheModel.lng)
        requireView().findViewById<TextView?>(R.id.convertedLatitude_text)
            ?.text = dmsLatitude
        requireView().findViewById<TextView?>(R.id.convertedLongitude_text)
            ?.text = dmsLongitude
        requireView().findViewById<TextView?>(R.id.latitude_text)
            ?.text = SettingsTools.shortenCoordinate(cacheModel.lat)
        requireView().findViewById<TextView?>(R.id.longitude_text)
            ?.text = SettingsTools.shortenCoordinate(cacheModel.lng)
        requireView().findViewById<TextView?>(R.id.accuracyText)
            ?.text = SettingsTools.shortenAccuracy(cacheModel.accuracy)
    }

    /**
     * Must run after inflation; ids not found give null, which setLongClickCopier ignores.
     */
    private fun initViews() {
        setLongClickCopier(requireView().findViewById(R.id.latitudeInfo_text))
        setLongClickCopier(requireView().findViewById(R.id.latitude_text))
        setLongClickCopier(requireView().findViewById(R.id.convertedLatitude_text))
        setLongClickCopier(requireView().findViewById(R.id.longitudeInfo_text))
        setLongClickCopier(requireView().findViewById(R.id.longitude_text))
        setLongClickCopier(requireView().findViewById(R.id.convertedLongitude_text))
        setLongClickCopier(requireView().findViewById(R.id.accuracyText))
        setLongClickCopier(requireView().findViewById(R.id.accuracyTextInfo))
    }

    private fun setLongClickCopier(textView: TextView?) {
        textView?.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(v: View?): Boolean {
                (v as? TextView)?.let {
                    copyText(it.text.toString())
                }
                // Returning true consumes the long press, so no further click handling runs for
                // it.
                return true
            }

        })
    }

    /**
     * Does nothing, toast included, when the fragment has no context or the clipboard service
     * cannot be cast.
     */
    private fun copyText(text: String) {
        (context?.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager)?.apply {
            // Copies the field's full displayed text, so the info labels copy with their "(LAT)"
            // or "(LONG)" suffix.
            this.setPrimaryClip(
                ClipData.newPlainText(
                    "gps",
                    text
                )
            )
            OneToast.show(R.string.dataCopied)
        }
    }
}
