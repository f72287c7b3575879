/*
 * Holds one optional latitude, longitude and accuracy reading and makes it Parcelable so it can
 * travel inside a Bundle. Every field is written with writeValue, so a null value survives the
 * round trip.
 */
package com.quanoria.android.apps.gps.coordinates.main

import android.os.Parcel
import android.os.Parcelable

data class CacheModel(
    var lat: Double?,
    var lng: Double?,
    var accuracy: Double?
) : Parcelable {
    /**
     * Reads the values back in the same lat, lng, accuracy order that writeToParcel writes them; a
     * stored null comes back as null through as? Double.
     */
    constructor(parcel: Parcel) : this(
        parcel.readValue(Double::class.java.classLoader) as? Double,
        parcel.readValue(Double::class.java.classLoader) as? Double,
        parcel.readValue(Double::class.java.classLoader) as? Double
    ) {
    }

    constructor() : this(null, null, null)

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(lat)
        parcel.writeValue(lng)
        parcel.writeValue(accuracy)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<CacheModel> {
        override fun createFromParcel(parcel: Parcel): CacheModel {
            return CacheModel(parcel)
        }

        override fun newArray(size: Int): Array<CacheModel?> {
            return arrayOfNulls(size)
        }
    }
}
