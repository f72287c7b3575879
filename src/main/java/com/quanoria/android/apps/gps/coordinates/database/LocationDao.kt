package com.quanoria.android.apps.gps.coordinates.database

import android.arch.persistence.room.Dao
import android.arch.persistence.room.Delete
import android.arch.persistence.room.Insert
import android.arch.persistence.room.OnConflictStrategy
import android.arch.persistence.room.Query
import com.quanoria.android.apps.gps.coordinates.model.LocationModel

@Dao
interface LocationDao {

    @Query("select * from locations")
    fun getAllLocations(): List<LocationModel>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertLocation(locationModel: LocationModel)

    @Delete
    fun deleteLocation(locationModel: LocationModel)

    @Query("DELETE FROM locations")
    fun deleteAllLocations()
}
