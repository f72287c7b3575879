/*
 * Turns screen actions into outside effects for one activity: map and SMS intents, share choosers,
 * clipboard copies, the rate dialog and Wear data-layer writes. Location-based actions check for a
 * null location first and show a toast instead of starting anything. Several methods read
 * coordinate text from the activity's views by id, so they need the layout holding those views to
 * be inflated and filled. They send what is displayed rather than recomputing it from the
 * location. The two Wear methods write separate data items, one with coordinates and one with a
 * stop message.
 */
package com.quanoria.android.apps.gps.coordinates.activities

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.location.Location
import android.net.Uri
import android.widget.TextView

import com.quanoria.android.apps.gps.coordinates.R
import com.quanoria.android.apps.gps.coordinates.objects.OneToast
import com.quanoria.android.apps.gps.coordinates.objects.SettingsTools
import com.google.android.gms.wearable.PutDataMapRequest
import com.google.android.gms.wearable.Wearable
import com.kobakei.ratethisapp.RateThisApp

class MainViewRouter(val activity: Activity) {
    fun goToMaps(location: Location?) {
        if (location == null) {
            OneToast.show(R.string.alertOne)
        } else {
            try {
                // With latitude 48.5 and longitude 2.25 the URI becomes
                // geo:0,0?q=48.5,2.25(label), where the query carries the point and the
                // parenthesized text is the marker label.
                val lat = location.latitude.toString().trimEnd()
                val lon = location.longitude.toString().trimEnd()
                val uri =
                    "geo:0,0?q=" + lat + "," + lon + "(" + activity.getString(R.string.my_pos) + ")"

                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
                // Pins the intent to the maps package; if that app is absent, startActivity throws
                // and the catch below shows a toast.
                intent.setPackage("com.google.android.apps.maps")
                activity.startActivity(intent)
            } catch (e: Throwable) {
                e.printStackTrace()
                OneToast.show(R.string.no_application_to_open_with)
            }
        }
    }

    fun sendSmsData(lastLocation: Location?) {
        if (lastLocation == null) {
            OneToast.show(R.string.alertOne)
        } else {
            try {
                // The pair from convertLatLng is sent as first,second in the SMS body, and the
                // bare "sms:" URI leaves the recipient empty.
                val latLng = SettingsTools.convertLatLng(lastLocation.latitude, lastLocation.longitude)
                val lat = latLng.first.trimEnd()
                val log = latLng.second.trimEnd()
                val smsIntent = Intent(Intent.ACTION_VIEW, Uri.parse("sms:"))
                smsIntent.putExtra("sms_body", "$lat,$log")
                activity.startActivity(smsIntent)
            } catch (e: Throwable) {
                e.printStackTrace()
                OneToast.show(R.string.no_application_to_open_with)
            }
        }
    }

    fun copyText(text: String) {
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Replaces the current primary clip; "gps" is only the clip's label, not part of the
        // pasted text.
        val clip = ClipData.newPlainText("gps", text)
        clipboard.primaryClip = clip
        OneToast.show(R.string.copied)
    }

    fun initRateThisApp() {
        if (!activity.isFinishing) {
            // RateThisApp config of 2 install days and 4 launches; onCreate counts this launch,
            // and the dialog appears only once both criteria are met.
            val config = RateThisApp.Config(2, 4)
            RateThisApp.init(config)
            RateThisApp.onCreate(activity)
            RateThisApp.showRateDialogIfNeeded(activity)
        }
    }

    fun moreApps() {
        val i = Intent(Intent.ACTION_VIEW)
        i.data = Uri.parse("https://play.google.com/store/apps/developer?id=Example+Publisher")
        activity.startActivity(i)
    }

    fun rateUs() {
        val i = Intent(Intent.ACTION_VIEW)
        i.data = Uri.parse("market://details?id=com.quanoria.android.apps.gps.coordinates")
        activity.startActivity(i)
    }

    fun onSendCoordinates(lastLocation: Location?) {
        if (lastLocation == null) {
            OneToast.show(R.string.nophoto)
        } else {
            // The lines are label and decimal value, then converted value, for latitude and then
            // longitude, all taken from the on-screen text; lastLocation only decides whether
            // anything is sent.
            val textTosend = String.format("%s: %s \n%s \n%s: %s \n%s",
                activity.getString(R.string.latitudeInfo),
                activity.findViewById<TextView>(R.id.latitude_text).text.toString(),
                activity.findViewById<TextView>(R.id.convertedLatitude_text).text.toString(),
                activity.getString(R.string.longitudeInfo),
                activity.findViewById<TextView>(R.id.longitude_text).text.toString(),
                activity.findViewById<TextView>(R.id.convertedLongitude_text).text.toString()
            )
            val subject = activity.getString(R.string.messageTitle)

            val sharingIntent = Intent(Intent.ACTION_SEND)
            sharingIntent.type = "text/plain"
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
            sharingIntent.putExtra(Intent.EXTRA_TEXT, textTosend)

            // A chooser asks every time instead of reusing a default sharing app.
            val shareIntent = Intent.createChooser(sharingIntent, activity.getString(R.string.chooser))
            activity.startActivity(shareIntent)
        }
    }

    fun shareApp() {
        val wearMessage = activity.getString(R.string.share_app)
        val wearMessageTitle = activity.getString(R.string.share_app_title)

        val sharingIntent = Intent(Intent.ACTION_SEND)
        sharingIntent.type = "text/plain"
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, wearMessageTitle)
        sharingIntent.putExtra(Intent.EXTRA_TEXT, wearMessage)

        val shareIntent = Intent.createChooser(sharingIntent, activity.getString(R.string.chooser))
        activity.startActivity(shareIntent)
    }

    fun updateWearApp() {
        val dataMapRequest = PutDataMapRequest.create("/data")
        val dataMap = dataMapRequest.dataMap
        dataMap.putString("/latitude_mobile_app", activity.findViewById<TextView>(R.id.latitude_text).text.toString())
        dataMap.putString("/longitude_mobile_app", activity.findViewById<TextView>(R.id.longitude_text).text.toString())
        dataMap.putString("/latitude_minutes_mobile_app", activity.findViewById<TextView>(R.id.convertedLatitude_text).text.toString())
        dataMap.putString("/longitude_minutes_mobile_app", activity.findViewById<TextView>(R.id.convertedLongitude_text).text.toString())
        // The timestamp makes each put differ, since the data layer reports a change only when an
        // item's content changes.
        dataMap.putLong("time", System.currentTimeMillis())
        val request = dataMapRequest.asPutDataRequest()

        Wearable.getDataClient(activity).putDataItem(request)
    }

    fun stopWearApp() {
        val dataMapRequest = PutDataMapRequest.create("/message")
        val dataMap = dataMapRequest.dataMap
        // Written under "/message", apart from the coordinate item at "/data", so the two items do
        // not overwrite each other; the time field again forces a change on each call.
        dataMap.putString("message_data", "/stop_mobile_app")
        dataMap.putLong("time", System.currentTimeMillis())
        val request = dataMapRequest.asPutDataRequest()

        Wearable.getDataClient(activity).putDataItem(request)
    }
}
