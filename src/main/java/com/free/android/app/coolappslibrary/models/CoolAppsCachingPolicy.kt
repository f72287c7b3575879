/*
 * Names three choices for how often the cool apps list is refreshed.
 */
package com.free.android.app.coolappslibrary.models

enum class CoolAppsCachingPolicy {
    REFRESH_EVERY_TIME_OPEN_APP,
    REFRESH_ONLY_ONCE,
    ALWAYS_REFRESH
}
