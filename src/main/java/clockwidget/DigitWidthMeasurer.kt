/*
 * Picks the digit character that renders widest in a TextView so clock text can be sized for the
 * worst case.
 */
package clockwidget

import android.content.Context
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.TextView

/**
 * Finds the digit that takes the most horizontal space in a text view.
 */
class DigitWidthMeasurer(private val context: Context) {
    private val textView = TextView(context)

    init {
        textView.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
    }

    fun measureWidestDigit(): String {
        return findWidestDigit(textView)
    }

    companion object {
        /**
         * Measures each digit from 0 to 9 at a fixed 10 px size with unspecified specs; the strict
         * greater-than keeps the lowest digit on ties, and "0" is returned if every width is zero.
         */
        fun findWidestDigit(textView: TextView): String {
            var mostWidthDigit = "0"
            var mostWidth = 0
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 10F)

            for (i in 0..9) {
                val string = i.toString()
                textView.text = string
                textView.measure(0, 0)
                if (textView.measuredWidth > mostWidth) {
                    mostWidth = textView.measuredWidth
                    mostWidthDigit = string
                }
            }
            return mostWidthDigit
        }
    }
}
