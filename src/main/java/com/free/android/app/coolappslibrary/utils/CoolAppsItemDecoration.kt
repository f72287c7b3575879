package com.free.android.app.coolappslibrary.utils

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** Keeps the given padding around every row, with one padding between two rows. */
class CoolAppsItemDecoration(private val padding: Int) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val top = if (parent.getChildAdapterPosition(view) == 0) padding else 0
        outRect.set(padding, top, padding, padding)
    }
}
