/*
 * Room data access for the locations table: read all rows, insert, delete one row, or clear the
 * table.
 */
package com.quanoria.android.apps.gps.coordinates.database

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface LocationDao {

    @Query("select * from locations")
    fun getAllLocations(): List<LocationData>

    /**
     * A row whose primary key already exists is overwritten instead of causing a conflict.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertLocation(locationData: LocationData)

    @Delete
    fun deleteLocation(locationData: LocationData)

    @Query("DELETE FROM locations")
    fun deleteAllLocations()
}
