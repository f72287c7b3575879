/*
 * Holds mutable address parts, each null until set, plus a counter that starts at 20.
 */
package com.quanoria.android.apps.gps.coordinates.model

class GeoModel {
    var city: String? = null
    var state: String? = null
    var country: String? = null
    var postcode: String? = null
    var street: String? = null
    var streetNumber: String? = null
    var counter = 20
}
