package com.quanoria.android.apps.gps.coordinates.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = arrayOf(LocationData::class), version = 1, exportSchema = false)
abstract class LocationDataDatabase : RoomDatabase() {
    abstract fun locationDao(): LocationDao
    fun add(locationData: LocationData) {
        Thread {
            locationDao().insertLocation(locationData)
        }.start()
    }

    fun deleteAll() {
        Thread {
            locationDao().deleteAllLocations()
        }.start()
    }

    fun delete(locationData: LocationData) {
        Thread {
            locationDao().deleteLocation(locationData)
        }.start()
    }

    // The callback is invoked on the background thread.
    fun getAll(callback: (List<LocationData>) -> Unit) {
        Thread {
            val locations = locationDao().getAllLocations()
            callback(locations)
        }.start()
    }

    companion object {
        // Every caller closes its own instance, so each call opens a new one on the same file.
        fun getDatabase(context: Context): LocationDataDatabase =
            Room.databaseBuilder(context.applicationContext, LocationDataDatabase::class.java, "locations").build()
    }
}
