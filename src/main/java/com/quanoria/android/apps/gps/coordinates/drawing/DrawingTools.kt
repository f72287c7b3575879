/*
 * Draws a list of text lines centered on a photo. writeTextOnDrawable loads the file through
 * prepareBitmap, which makes a mutable copy and undoes EXIF rotation. It then shrinks the paints
 * until the stacked lines plus margins fit the height and each line fits the width. Finally it
 * draws the lines downward from the start chosen by getStartingPosition. preparePaint and
 * convertDpToPixel build the Paint that callers pass in.
 */
package com.quanoria.android.apps.gps.coordinates.drawing

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Typeface
import android.util.DisplayMetrics
import androidx.exifinterface.media.ExifInterface
import com.quanoria.android.apps.gps.coordinates.settings.SettingsTools

object DrawingTools {

    const val DEFAULT_TEXT_SIZE = 200F

    fun writeTextOnDrawable(path: String, drawingModels: ArrayList<DrawingModel>): Bitmap? {
        val bm = prepareBitmap(path) ?: return null
        val canvas = Canvas(bm)
        // Values' margins
        val valuesSideMargin = canvas.width / 10F
        // For a 1000 x 2000 photo the side margin is 100 and the gap between lines is 80.
        val valuesBottomMargin = canvas.height / 25F

        // Check, if all good is in photo
        val listOfTextSize =
            drawingModels.map { it.paint }.distinct()
        // distinct() scales each shared Paint once per pass; the loop cuts all sizes by 3% until
        // four gaps plus the text stack fit, e.g. 320 plus the text height no more than 2000.
        while ((valuesBottomMargin * 4) + getTextsHeight(
                drawingModels,
                valuesBottomMargin
            ) > canvas.height
        ) {
            listOfTextSize.forEach { it.textSize = it.textSize * 0.97F }
        }

        // Width is fitted only after the height loop, so a long line can end up smaller than the
        // height limit alone would need.
        drawingModels.forEach { it.reduceTextSize(canvas, valuesSideMargin, 0.97F) }

        // Drawing
        val hPos = canvas.width / 2F
        var vPos = getStartingPosition(
            canvas.height.toFloat(),
            getTextsHeight(drawingModels, valuesBottomMargin),
            SettingsTools.getPosition(),
            valuesBottomMargin
        )
        drawingModels.forEach {
            // With center alignment hPos is the horizontal middle; half the line height is added
            // to vPos for the drawing y, and each step moves down by the line height plus one gap.
            canvas.drawText(it.text, hPos, vPos + (it.getHeight() / 2F), it.paint)
            vPos += (it.getHeight() + valuesBottomMargin)
        }

        return bm
    }

    /**
     * Set preferences for paint
     */
    fun preparePaint(
        sharedPreferences: SharedPreferences,
        typeface: Typeface,
        textSize: Float
    ): Paint {
        return Paint().apply {
            style = Paint.Style.FILL
            color = sharedPreferences.getInt("color2", Color.WHITE)
            this.typeface = typeface
            textAlign = Paint.Align.CENTER
            this.textSize = textSize
        }
    }

    /**
     * Measure height of all text blocks
     */
    private fun getTextsHeight(
        drawingModelList: ArrayList<DrawingModel>,
        valuesBottomMargin: Float
    ): Float {
        var height = 0F
        drawingModelList.forEach {
            height += (it.getHeight() + valuesBottomMargin)
        }
        // The last line has no gap below it; an empty list therefore gives minus one gap.
        height -= valuesBottomMargin

        return height
    }

    /**
     * Depending on user preferences, photo-values can be placed in different place on screen
     * @param canvasHeight - height of bitmap
     * @param textsHeight - total height of text blocks
     * @param drawingPosition - user preferences, where positions are available
     * @param valuesBottomMargin - space between text blocks
     */
    private fun getStartingPosition(
        canvasHeight: Float,
        textsHeight: Float,
        drawingPosition: DrawingPosition,
        valuesBottomMargin: Float
    ): Float = when (drawingPosition) {
        // TOP starts two gaps down, BOTTOM leaves textsHeight above the bottom edge, and CENTER
        // splits the remaining space evenly and adds half a gap.
        DrawingPosition.TOP -> valuesBottomMargin * 2
        DrawingPosition.BOTTOM -> canvasHeight - textsHeight
        DrawingPosition.CENTER -> ((canvasHeight - textsHeight) / 2F) + (valuesBottomMargin / 2)
    }

    /**
     * Before printing - find image on device and check how it is orientating
     */
    private fun prepareBitmap(path: String): Bitmap? = try {
        // Canvas needs a mutable bitmap, hence the copy; if the file cannot be decoded, decodeFile
        // returns null, the copy call throws, and the catch returns null.
        var bm = BitmapFactory.decodeFile(path).copy(Bitmap.Config.ARGB_8888, true)

        // A missing tag reads as 0 and, like the flipped orientations, leaves the image unrotated.
        when (ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0)) {
            ExifInterface.ORIENTATION_ROTATE_90 -> {
                bm = rotateImage(bm, 90F)
            }
            ExifInterface.ORIENTATION_ROTATE_180 -> {
                bm = rotateImage(bm, 180F)
            }
            ExifInterface.ORIENTATION_ROTATE_270 -> {
                bm = rotateImage(bm, 270F)
            }
        }
        bm
    } catch (e: Throwable) {
        e.printStackTrace()
        null
    }

    /**
     * Rotate bitmap by the given angle
     */
    private fun rotateImage(source: Bitmap, angle: Float): Bitmap {
        val width = source.width
        val height = source.height
        val matrix = Matrix()
        matrix.postRotate(angle)
        // A 90 or 270 degree turn swaps the sides, e.g. 3000 x 4000 becomes 4000 x 3000; filtering
        // smooths the resampled pixels.
        return Bitmap.createBitmap(source, 0, 0, width, height, matrix, true)
    }

    /**
     * Font size from density
     */
    fun convertDpToPixel(dp: Float, context: Context): Float {
        val resources = context.resources
        val metrics = resources.displayMetrics
        // DENSITY_DEFAULT is 160, so 200 dp on a 480 dpi screen becomes 600 px.
        return dp * (metrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT)
    }
}
