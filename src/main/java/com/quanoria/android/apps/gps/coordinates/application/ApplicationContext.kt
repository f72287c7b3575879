package com.quanoria.android.apps.gps.coordinates.application

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.preference.PreferenceManager
import com.google.android.gms.wearable.DataClient
import com.google.android.gms.wearable.Wearable

/**
 * The application. Its companion hands the app context, the default preferences (the ones the
 * settings screen writes) and the wearable data client to code that has no context of its own;
 * callers read them as properties or through the getters.
 */
class ApplicationContext : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    companion object {
        private var instance: ApplicationContext? = null

        val appContext: Context?
            @JvmName("appContext") get() = instance

        val sharedPreferences: SharedPreferences?
            @JvmName("sharedPreferences") get() = instance?.let { PreferenceManager.getDefaultSharedPreferences(it) }

        val wearClient: DataClient?
            @JvmName("wearClient") get() = instance?.let { Wearable.getDataClient(it) }

        fun getAppContext(): Context? = appContext

        fun getSharedPreferences(): SharedPreferences? = sharedPreferences

        fun getWearClient(): DataClient? = wearClient

        fun log(message: String) {
            Log.d("GpsCoordinates", message)
        }
    }
}
