/*
 * Holds an Address and returns each of its six fields as a non-null string. A null field comes
 * back as an empty string.
 */
package com.quanoria.android.apps.gps.coordinates.helpers

import com.quanoria.android.apps.gps.coordinates.model.Address

class GeocodeHelper {
    /**
     * Callers replace this whole object. By default every field is an empty string.
     */
    var address = Address("", "", "", "", "", "")

    fun getCity(): String {
        // address is a mutable property, so this null check cannot smart-cast it, and the !! below
        // is needed to return a String.
        if (address.locality == null) {
            return ""
        }
        return address.locality!!
    }

    fun getStreet(): String {
        if (address.thoroughfare == null) {
            return ""
        }
        return address.thoroughfare!!
    }

    fun getBuildingNumber(): String {
        if (address.subThoroughfare == null) {
            return ""
        }
        return address.subThoroughfare!!
    }

    fun getState(): String {
        if (address.administrativeArea == null) {
            return ""
        }
        return address.administrativeArea!!
    }

    fun getCountry(): String {
        if (address.country == null) {
            return ""
        }
        return address.country!!
    }

    fun getCountryPostal(): String {
        if (address.postalCode == null) {
            return ""
        }
        return address.postalCode!!
    }
}
