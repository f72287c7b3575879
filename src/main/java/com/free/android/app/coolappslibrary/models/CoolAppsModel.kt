/*
 * Holds one app's title, description, store link and an image path that may be null.
 */
package com.free.android.app.coolappslibrary.models

class CoolAppsModel(
    val title: String,
    val description: String,
    val storeLink: String,
    val imagePath: String?
)
