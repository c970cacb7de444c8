/*
 * Measures the natural width of a text at the pixel size held in textSize, reusing one centered
 * TextView for every call.
 */
package clockwidget

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView

/**
 * Measures the width of a text at the given pixel text size.
 */
class TextWidthMeasurer(context: Context) {
    /**
     * Pixel size applied on each measurement; callers set it before measureWidth.
     */
    @JvmField
    var textSize = 0
    private val textView = TextView(context)

    init {
        textView.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        textView.gravity = Gravity.CENTER
    }

    private fun layoutText(text: CharSequence): TextView {
        val textView = textView
        textView.text = text
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.toFloat())
        // Unspecified specs let the view report the text's full unwrapped width.
        textView.measure(0, 0)
        return textView
    }

    fun measureWidth(text: CharSequence): Int {
        val textView = layoutText(text)
        return textView.measuredWidth
    }
}
