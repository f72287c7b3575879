/*
 * Passes every touch that reaches this layout to an optional scale detector before normal
 * dispatch.
 */
package com.quanoria.android.apps.text.photo.lib.android.ui.preview

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ScaleGestureDetector

import androidx.constraintlayout.widget.ConstraintLayout

class TouchInterceptorLayout(
    ctx: Context, set: AttributeSet?
) : ConstraintLayout(ctx, set) {


    var scaleDetector: ScaleGestureDetector? = null
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // The detector's result is ignored; only super decides consumption.
        scaleDetector?.onTouchEvent(ev)
        return super.dispatchTouchEvent(ev)
    }
}
