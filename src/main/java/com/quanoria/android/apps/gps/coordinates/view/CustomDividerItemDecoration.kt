/*
 * Draws a drawable line under each visible RecyclerView row, spanning the list's width inside its
 * left and right padding. The drawable is loaded once at construction and reused on every draw
 * pass.
 */
package com.quanoria.android.apps.gps.coordinates.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.quanoria.android.apps.gps.coordinates.R

class CustomDividerItemDecoration(context: Context?) : RecyclerView.ItemDecoration() {
    private val mDivider: Drawable?

    init {

        mDivider = context?.let { ContextCompat.getDrawable(it, R.drawable.line_divider) }
    }

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val left = parent.paddingLeft
        val right = parent.width - parent.paddingRight

        val childCount = parent.childCount
        for (i in 0 until childCount) {
            val child = parent.getChildAt(i)

            val params = child.layoutParams as RecyclerView.LayoutParams

            // A row ending at 200 with a bottom margin of 4 gets its line from 204 down by the
            // drawable's intrinsic height.
            val top = child.bottom + params.bottomMargin
            val bottom = top + (mDivider?.intrinsicHeight ?: 0)

            mDivider?.setBounds(left, top, right, bottom)
            mDivider?.draw(c)
        }
    }
}
