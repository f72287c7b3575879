package com.quanoria.android.apps.gps.coordinates.settings

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import com.quanoria.android.apps.gps.coordinates.R

/**
 * A row of colour swatches for the photo text; the current colour's swatch is the larger one.
 * A tap hands the chosen colour to the callback and closes the dialog.
 */
class ColorPickerDialog(context: Context, private val currentColour: Int, private val callback: (Int) -> Unit) : Dialog(context) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.textColor)
        val size = context.resources.getDimensionPixelSize(R.dimen.dialog_margin) * 2
        // grey behind the row, so that the white and the black swatch both show
        val row = LinearLayout(context).apply {
            setBackgroundColor(Color.GRAY)
            setPadding(size / 2, size / 2, size / 2, size / 2)
        }
        context.resources.getIntArray(R.array.photoColors).forEach { colour ->
            val swatch = if (colour == currentColour) size else size * 3 / 4
            row.addView(View(context).apply {
                setBackgroundColor(colour)
                setOnClickListener {
                    callback(colour)
                    dismiss()
                }
            }, LinearLayout.LayoutParams(swatch, swatch).apply { setMargins(size / 8, 0, size / 8, 0) })
        }
        setContentView(row)
    }
}
