// Stand-in for the colour picker library's dialog (the library is not available to this build).
// Written from its caller (WidgetThemeEditor): a plain dialog of colour swatches. Tapping a swatch
// reports that colour, with the alpha of the colour it was shown with, to the activity if it is a
// ColorPickerDialogListener; closing the dialog reports the dismissal.
package com.jaredrummler.android.colorpicker

import android.app.AlertDialog
import android.graphics.Color
import android.view.View
import android.widget.GridLayout
import androidx.fragment.app.FragmentActivity

class ColorPickerDialog private constructor() {
    class Builder {
        private var dialogType = 0
        private var allowPresets = true
        private var dialogId = 0
        private var color = Color.BLACK

        fun setDialogType(type: Int): Builder = apply { dialogType = type }

        fun setAllowPresets(allow: Boolean): Builder = apply { allowPresets = allow }

        fun setDialogId(id: Int): Builder = apply { dialogId = id }

        fun setColor(color: Int): Builder = apply { this.color = color }

        fun show(activity: FragmentActivity) {
            val listener = activity as? ColorPickerDialogListener
            val density = activity.resources.displayMetrics.density
            val size = (48 * density).toInt()
            val margin = (4 * density).toInt()
            val grid = GridLayout(activity)
            grid.columnCount = 4
            grid.setPadding(margin * 4, margin * 4, margin * 4, margin * 4)
            var selected = false
            val dialog = AlertDialog.Builder(activity).setView(grid).create()
            for (swatch in SWATCHES) {
                val pick = (color and -0x1000000) or (swatch and 0xffffff)
                val view = View(activity)
                view.setBackgroundColor(swatch)
                view.contentDescription = String.format("#%06X", swatch and 0xffffff)
                view.setOnClickListener {
                    selected = true
                    listener?.onColorSelected(dialogId, pick)
                    dialog.dismiss()
                }
                val params = GridLayout.LayoutParams()
                params.width = size
                params.height = size
                params.setMargins(margin, margin, margin, margin)
                grid.addView(view, params)
            }
            dialog.setOnDismissListener {
                if (!selected) listener?.onDialogDismissed(dialogId)
            }
            dialog.show()
        }
    }

    companion object {
        private val SWATCHES = intArrayOf(
            Color.BLACK, Color.DKGRAY, Color.GRAY, Color.WHITE,
            Color.RED, Color.rgb(255, 152, 0), Color.YELLOW, Color.GREEN,
            Color.rgb(0, 150, 136), Color.CYAN, Color.BLUE, Color.MAGENTA,
        )

        @JvmStatic
        fun newBuilder(): Builder = Builder()
    }
}
