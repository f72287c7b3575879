/*
 * Makes a blurred copy of a bitmap at reduced size, which fits backgrounds where detail is not
 * needed. The image is first scaled to 30% of its width and height. On API 17 and up, a
 * RenderScript blur pass then runs over it, and all RenderScript objects are created and destroyed
 * within each call.
 */
package com.free.android.app.coolappslibrary.utils

import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur

object CoolAppsBlurBuilder {

    private const val BITMAP_SCALE = 0.3f
    private const val BLUR_RADIUS = 17.5f

    fun blur(context: Context, image: Bitmap): Bitmap {
        // Rounds each scaled side, so a 1000x601 image gives 300x180.
        val width = Math.round(image.width * BITMAP_SCALE)
        val height = Math.round(image.height * BITMAP_SCALE)

        val inputBitmap = Bitmap.createScaledBitmap(image, width, height, false)
        // Below API 17 the blur block is skipped, and this scaled, unblurred bitmap is returned.
        val outputBitmap = Bitmap.createBitmap(inputBitmap)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            val rs = RenderScript.create(context)
            val theIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs))
            val tmpIn = Allocation.createFromBitmap(rs, inputBitmap)
            val tmpOut = Allocation.createFromBitmap(rs, outputBitmap)
            theIntrinsic.setRadius(BLUR_RADIUS)
            theIntrinsic.setInput(tmpIn)
            theIntrinsic.forEach(tmpOut)
            // Copies the blurred pixels back into the returned bitmap before the allocations are
            // destroyed.
            tmpOut.copyTo(outputBitmap)
            tmpIn.destroy()
            tmpOut.destroy()
            theIntrinsic.destroy()
            rs.destroy()
        }

        return outputBitmap
    }
}
