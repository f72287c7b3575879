package com.quanoria.android.apps.gps.coordinates.drawing

/**
 * Drawing values position on screen
 */
enum class DrawingPosition {
    TOP,
    BOTTOM,
    CENTER
}
