package com.quanoria.android.apps.gps.coordinates

import androidx.room.Room
import com.quanoria.android.apps.gps.coordinates.database.LocationData
import com.quanoria.android.apps.gps.coordinates.database.LocationDataDatabase

/** Reads and writes the app's saved locations as the database file holds them. */
object Saved {
    private fun <T> use(block: (LocationDataDatabase) -> T): T {
        Thread.sleep(200) // the app writes from its own threads
        val database = Room.databaseBuilder(Host.app, LocationDataDatabase::class.java, "locations")
            .allowMainThreadQueries().build()
        return block(database).also { database.close() }
    }

    fun rows(): List<LocationData> = use { it.locationDao().getAllLocations() }

    fun add(vararg rows: LocationData) = use { database -> rows.forEach { database.locationDao().insertLocation(it) } }
}
