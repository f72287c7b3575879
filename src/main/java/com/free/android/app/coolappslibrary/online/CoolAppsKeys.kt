/*
 * Holds the request address, query prefixes, JSON field names, HTTP method names and timeouts
 * shared by the connector, path factory and parser.
 */
package com.free.android.app.coolappslibrary.online

object CoolAppsKeys {
    // the catalog server; the system property "coolapps.address" points it elsewhere
    val ADDRESS_PREFIX: String get() = System.getProperty("coolapps.address") ?: "https://catalog.service.example"
    const val GET_DOMAIN = "domain="
    const val GET_LANGUAGE = "language="
    /**
     * Recomputed on each access, so a change to the system property is picked up by later
     * requests.
     */
    val GET_ALL_DATA get() = "$ADDRESS_PREFIX/apps"
    const val TAG = "Cool apps lib"
    const val JSON_TITLE = "name"
    const val JSON_DESCRIPTION = "description"
    const val JSON_DOMAIN = "domain"
    const val JSON_IMAGE = "imageUrl"
    const val POST = "POST"
    const val GET = "GET"
    const val CONNECTION_TIMEOUT = 10000 //milisec
    const val READ_TIMEOUT = 10000//milisec
}
