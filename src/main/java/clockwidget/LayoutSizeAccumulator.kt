/*
 * Adds up the sizes of laid-out items along one axis: horizontal items add to the width, the
 * others to the height. Items come as raw pixels, as text measured in a shared centered TextView,
 * or as dp converted to pixels. clear resets the list and both sums.
 */
package clockwidget

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import app.android.DimenUtils
import kotlin.math.ceil
import kotlin.math.roundToInt

class LayoutSizeAccumulator(private val context: Context) {
    private val items = ArrayList<TextSize>()
    private var width = 0
    private var height = 0
    private val textView: TextView = TextView(context)

    init {
        textView.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        textView.gravity = Gravity.CENTER
    }

    fun addSize(width: Int, height: Int, isHorizontal: Boolean) {
        items.add(TextSize(width, height))
        if (isHorizontal) this.width += width else this.height += height
    }

    fun addText(textSize: Int, text: CharSequence, isHorizontal: Boolean) {
        val textView = textView
        textView.text = text
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.toFloat())
        // Unspecified measure specs give the text's natural size at textSize pixels.
        textView.measure(0, 0)
        items.add(TextSize(textView.measuredWidth, textView.measuredHeight))
        if (isHorizontal) width += items.last().width else height += items.last().height
    }

    fun addDimension(width: Int, height: Int, isHorizontal: Boolean) {
        // dp values are converted and then rounded up, so 10.2 px becomes 11.
        val width = DimenUtils.dpToPxFloat(context, width.toFloat())
        val height = DimenUtils.dpToPxFloat(context, height.toFloat())
        items.add(TextSize(
            ceil(width.toDouble()).roundToInt(),
            ceil(height.toDouble()).roundToInt()))
        if (isHorizontal) this.width += items.last().width else this.height += items.last().height
    }

    fun getWidth(): Int {
        return width
    }

    fun clear() {
        items.clear()
        width = 0
        height = 0
    }
}
