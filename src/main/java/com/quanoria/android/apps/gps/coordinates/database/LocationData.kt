package com.quanoria.android.apps.gps.coordinates.database

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One saved location: the fix, the address found for it and the name given by the user. The id
 * is generated on insert, so that one row can be deleted.
 */
@Entity(tableName = "locations")
data class LocationData(
    val latitude: Double,
    val longitude: Double,
    val accuracy: Float?,
    val altitude: Double?,
    val date: Long,
    val city: String?,
    val street: String?,
    val featureName: String?,
    val state: String?,
    val country: String?,
    val countryPostal: String?,
    val name: String?,
    @PrimaryKey(autoGenerate = true) val id: Long = 0
)
