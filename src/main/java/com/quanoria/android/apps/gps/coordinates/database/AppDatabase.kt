package com.quanoria.android.apps.gps.coordinates.database

import android.arch.persistence.room.Database
import android.arch.persistence.room.RoomDatabase
import com.quanoria.android.apps.gps.coordinates.model.LocationModel

@Database(entities = arrayOf(LocationModel::class), version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun userDao(): LocationDao
    fun add(locationModel: LocationModel) {
        Thread {
            userDao().insertLocation(locationModel)
        }.start()
    }

    fun deleteAll() {
        Thread {
            userDao().deleteAllLocations()
        }.start()
    }

    fun delete(locationModel: LocationModel) {
        Thread {
            userDao().deleteLocation(locationModel)
        }.start()
    }

    // The callback is invoked on the background thread.
    fun getAll(callback: (List<LocationModel>) -> Unit) {
        Thread {
            val locations = userDao().getAllLocations()
            callback(locations)
        }.start()
    }
}
