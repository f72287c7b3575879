/*
 * A Wearable listener that opens MainActivity when the watch sends a message on the start path.
 * Messages on other paths are ignored.
 */
package com.quanoria.android.apps.gps.coordinates.helpers

import android.content.Intent
import com.quanoria.android.apps.gps.coordinates.activities.MainActivity
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.WearableListenerService

class ListenerServiceFromWear : WearableListenerService() {

    override fun onMessageReceived(messageEvent: MessageEvent?) {
        try {
            if (messageEvent?.path == "/start_mobile_app") {
                application?.also {
                    val intent = Intent(this, MainActivity::class.java)
                    // This flag is needed because the activity is started from a service, not from
                    // an activity context.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)
                }
            }
        } catch (e: Throwable) {
            // Any failure while launching is logged and not rethrown.
            e.printStackTrace()
        }
    }
}
