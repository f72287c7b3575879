/*
 * Opens the phone's main screen when a paired wearable sends the start message and ignores every
 * other message path.
 */
package com.quanoria.android.apps.gps.coordinates.wear

import android.content.Intent
import com.quanoria.android.apps.gps.coordinates.main.MainActivity
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.WearableListenerService

class ListenerServiceFromWear : WearableListenerService() {

    override fun onMessageReceived(messageEvent: MessageEvent?) {
        try {
            if (messageEvent?.path == "/start_mobile_app" && application != null) {
                val i = Intent(this, MainActivity::class.java)
                // A service has no task of its own, so this flag is needed to start an activity
                // from it.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(i)
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }
}
