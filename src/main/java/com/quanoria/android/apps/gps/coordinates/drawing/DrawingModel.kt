/*
 * Holds one line of text with its Paint. Height and shrink-to-fit are both measured with that
 * Paint's current size, so shrinking changes later heights.
 */
package com.quanoria.android.apps.gps.coordinates.drawing

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect

class DrawingModel(val text: String, val paint: Paint) {

    fun getHeight(): Float {
        val bounds = Rect()
        paint.getTextBounds(text, 0, text.length, bounds)
        return bounds.height().toFloat()
    }

    fun reduceTextSize(canvas: Canvas, margin: Float, reduceFactor: Float) {
        // Shrink text that is too wide for the canvas
        val bounds = Rect()
        paint.getTextBounds(text, 0, text.length, bounds)
        // Each pass scales the size by reduceFactor, for example 0.97, until the text is narrower
        // than the canvas width minus the margin; a Paint shared by other lines shrinks them too.
        while (bounds.width() >= canvas.width - margin) {
            paint.textSize = paint.textSize * reduceFactor
            paint.getTextBounds(text, 0, text.length, bounds)
        }
    }
}
