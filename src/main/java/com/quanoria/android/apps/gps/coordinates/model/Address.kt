/*
 * A plain holder for six address parts, any of which may be null.
 */
package com.quanoria.android.apps.gps.coordinates.model

data class Address(
    val locality: String?,
    val thoroughfare: String?,
    val subThoroughfare: String?,
    val administrativeArea: String?,
    val country: String?,
    val postalCode: String?
) {
}
