// Stand-in for the Wearable data and message layer (a watch is a device that is not here).
// The data client keeps every data item put, by path, so it can be read back; a message from
// the watch reaches a WearableListenerService through the intent that starts it.
package com.google.android.gms.wearable

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import com.google.android.gms.tasks.Task

class DataMap {
    private val values = HashMap<String, Any?>()

    fun putString(key: String, value: String?) { values[key] = value }

    fun putLong(key: String, value: Long) { values[key] = value }

    fun getString(key: String): String? = values[key] as? String
}

class PutDataRequest(val path: String, val dataMap: DataMap)

class PutDataMapRequest private constructor(val path: String) {
    val dataMap = DataMap()

    fun asPutDataRequest() = PutDataRequest(path, dataMap)

    companion object {
        fun create(path: String) = PutDataMapRequest(path)
    }
}

class DataClient internal constructor() {
    /** The data items put so far, the newest for each path. */
    val dataItems = LinkedHashMap<String, DataMap>()

    fun putDataItem(request: PutDataRequest): Task<PutDataRequest> {
        dataItems[request.path] = request.dataMap
        return Task(request)
    }
}

object Wearable {
    private val dataClient = DataClient()

    fun getDataClient(context: Context): DataClient = dataClient
}

class MessageEvent(val path: String)

abstract class WearableListenerService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    /** The watch's message arrives as the start intent, its path in EXTRA_PATH. */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        intent?.getStringExtra(EXTRA_PATH)?.let { onMessageReceived(MessageEvent(it)) }
        return START_NOT_STICKY
    }

    open fun onMessageReceived(messageEvent: MessageEvent?) {}

    companion object {
        const val EXTRA_PATH = "path"
    }
}
