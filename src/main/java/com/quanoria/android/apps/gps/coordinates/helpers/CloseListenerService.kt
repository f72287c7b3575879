/*
 * A background service that tells the paired wear app, through the Wearable data layer, that the
 * mobile app is closing. It sends this when the app's task is removed or when the service is
 * destroyed.
 */
package com.quanoria.android.apps.gps.coordinates.helpers

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.google.android.gms.wearable.PutDataMapRequest
import com.google.android.gms.wearable.Wearable

class CloseListenerService : Service() {
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        // The system will not restart the service after killing it.
        return Service.START_NOT_STICKY
    }

    override fun onDestroy() {
        stopWearApp()
        super.onDestroy()
    }

    override fun onTaskRemoved(rootIntent: Intent) {
        stopWearApp()
        stopSelf()
    }

    // Tells the wear app that the mobile app is closing.
    private fun stopWearApp() {
        val requestPut = PutDataMapRequest.create("/message")
        requestPut.dataMap.putString("message_data", "/stop_mobile_app")
        // The changing timestamp makes each put differ from the last, so the data item still
        // updates when the message string repeats.
        requestPut.dataMap.putLong("time", System.currentTimeMillis())
        Wearable.getDataClient(this).putDataItem(requestPut.asPutDataRequest())
    }
}
