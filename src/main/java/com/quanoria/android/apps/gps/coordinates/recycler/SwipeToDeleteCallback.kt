/*
 * Subclasses supply onSwiped; this base only sets the swipe directions and paints the strip that a
 * moving row uncovers.
 */
package com.quanoria.android.apps.gps.coordinates.recycler

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.ColorDrawable
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.quanoria.android.apps.gps.coordinates.R

/**
 * A row swiped to either side is handed to onSwiped; while it moves, the uncovered part shows
 * the delete colour.
 */
abstract class SwipeToDeleteCallback(context: Context) :
    ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {

    private val background = ColorDrawable(ContextCompat.getColor(context, R.color.deleteRed))

    /**
     * Drag directions are 0, so rows are never dragged, and returning false reorders nothing.
     */
    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder) = false

    override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
                             dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
        val item = viewHolder.itemView
        // dX is the row's horizontal offset: a positive dX spans from the left edge to left + dX,
        // and a negative one from right + dX to the right edge. For example, dX = -120 on a row
        // ending at 1080 paints 960 to 1080.
        if (dX > 0) background.setBounds(item.left, item.top, item.left + dX.toInt(), item.bottom)
        else background.setBounds(item.right + dX.toInt(), item.top, item.right, item.bottom)
        background.draw(c)
        // super shifts the row by dX after the strip is painted, so the row sits over the strip
        // except for the uncovered part.
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
    }
}
