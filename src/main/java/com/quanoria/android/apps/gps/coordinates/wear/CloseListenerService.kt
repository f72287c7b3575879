/*
 * Tells a paired wearable that the phone app is stopping by writing a timestamped stop message as
 * a data item. This happens when the service is destroyed or its task is removed. It cannot be
 * bound, and the system does not restart it.
 */
package com.quanoria.android.apps.gps.coordinates.wear

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.quanoria.android.apps.gps.coordinates.application.ApplicationContext
import com.google.android.gms.wearable.PutDataMapRequest

class CloseListenerService : Service() {

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onDestroy() {
        stopWearApp()
        super.onDestroy()
    }

    override fun onTaskRemoved(rootIntent: Intent) {
        stopWearApp()
        stopSelf()
    }

    private fun stopWearApp() {
        val putDataMapRequest = PutDataMapRequest.create("/message")
        val dataMapR = putDataMapRequest.dataMap
        dataMapR.putString("message_data", "/stop_mobile_app")
        dataMapR.putLong("date", System.currentTimeMillis())
        val request = putDataMapRequest.asPutDataRequest()
        val wearClient = ApplicationContext.getWearClient()
        // With no wear client available, the message is skipped without error.
        wearClient?.putDataItem(request)
    }


    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int = Service.START_NOT_STICKY

}
