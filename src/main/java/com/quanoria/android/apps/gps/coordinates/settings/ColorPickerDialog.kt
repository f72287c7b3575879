package com.quanoria.android.apps.gps.coordinates.settings

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import com.quanoria.android.apps.gps.coordinates.R

/**
 * A row of colour swatches for the photo text; the current colour's swatch is framed. A tap
 * hands the chosen colour to the callback and closes the dialog.
 */
class ColorPickerDialog(context: Context, private val currentColour: Int, private val callback: (Int) -> Unit) : Dialog(context) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.textColor)
        val size = context.resources.getDimensionPixelSize(R.dimen.dialog_margin) * 2
        val row = LinearLayout(context).apply { setPadding(size / 4, size / 4, size / 4, size / 4) }
        context.resources.getIntArray(R.array.photoColors).forEach { colour ->
            row.addView(View(context).apply {
                setBackgroundColor(colour)
                val frame = if (colour == currentColour) size / 8 else 0
                setPadding(frame, frame, frame, frame)
                if (frame > 0) foreground = android.graphics.drawable.GradientDrawable().apply {
                    setStroke(frame, if (colour == Color.BLACK) Color.GRAY else Color.BLACK)
                }
                setOnClickListener {
                    callback(colour)
                    dismiss()
                }
            }, LinearLayout.LayoutParams(size, size).apply { setMargins(size / 8, 0, size / 8, 0) })
        }
        setContentView(row)
    }
}
