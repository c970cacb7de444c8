/*
 * Finds the pixel text size and vertical paddings that make a string's glyphs fill a box of a
 * given height, and optionally fit a width. calculate stores its arguments in the public fields
 * and fitText reads them, so one instance can fit one box after another. fitText first steps a
 * Paint size up or down from half the height until the glyph bounds meet the inner height. It then
 * measures a TextView at that size to shrink further by height and width, and turns the gap
 * between the view's edges and the glyphs into paddings.
 */
package clockwidget

import android.content.Context
import android.graphics.Paint
import android.graphics.Rect
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.TextView
import v4.Logger

class ClockTextSizeCalculator(context: Context) {
    private val textView = TextView(context)
    /**
     * Width limit in pixels; zero or less skips the width-shrinking pass.
     */
    @JvmField
    var width = 0
    @JvmField
    var height = 0
    /**
     * Space kept above and below the glyphs; it must be smaller than height.
     */
    @JvmField
    var padding = 0
    @JvmField
    var text = ""

    init {
        textView.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
    }

    private fun fitText(): TextLayoutParams {
        val debug = Logger.isDebugEnabled
        val paint = Paint()
        val textBounds = Rect()

        val fillHeight = height
        // Both checks throw IllegalStateException; for example height 10 with padding 10 fails the
        // first.
        check(fillHeight > padding) { "Padding ${padding} is greater than height ${fillHeight}" }
        check(fillHeight > 0) { "Height holds incorrect value ${fillHeight}" }
        // The search starts at half the height: with height 100 and padding 10 it begins at size
        // 50 against an 80 px target, which is height minus both paddings and never below zero.
        var candidateSize = fillHeight / 2
        val verticalPadding = 2 * padding

        paint.textSize = candidateSize.toFloat()
        paint.getTextBounds(text, 0, text.length, textBounds)
        var oldBounds = Rect()
        // size whose text bounds are kept in oldBounds
        var textSize = candidateSize
        // Taller than the target: step down one pixel per pass; textSize ends one step above the
        // first size that fits, with its bounds kept in oldBounds.
        if (textBounds.height() > (height - verticalPadding).coerceAtLeast(0)) {
            while (textBounds.height() > (height - verticalPadding).coerceAtLeast(0)) {
                oldBounds.set(textBounds)
                val nextSize = candidateSize - 1
                paint.textSize = nextSize.toFloat()
                paint.getTextBounds(text, 0, text.length, textBounds)
                if (candidateSize <= 0) {
                    Logger.error("error")
                }
                check(candidateSize > 0)
                textSize = candidateSize
                candidateSize = nextSize
            }
        } else {
            // Shorter than the target: step up; textSize ends at the last size whose bounds stayed
            // below the target, and the check stops the loop if the bounds never reach it.
            while (textBounds.height() < (height - verticalPadding).coerceAtLeast(0)) {
                oldBounds.set(textBounds)
                val nextSize = candidateSize + 1
                paint.textSize = nextSize.toFloat()
                paint.getTextBounds(text, 0, text.length, textBounds)
                check(candidateSize < 100000)
                textSize = candidateSize
                candidateSize = nextSize
            }
        }

        val debug1 = Logger.isDebugEnabled
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.toFloat())
        textView.text = text
        // measure(0, 0) passes UNSPECIFIED specs, so the view reports its natural, unwrapped size.
        textView.measure(0, 0)
        val extraHeight = padding
        // baseline + bounds.top is the gap from the view's top to the glyph top, and the bottom
        // gap is found the same way, so measuredHeight here equals the glyph bounds height.
        var topPadding = textView.baseline + oldBounds.top
        var bottomPadding = textView.measuredHeight - (textView.baseline + oldBounds.bottom)
        var measuredHeight = textView.measuredHeight - topPadding - bottomPadding
        // Shrinks until the glyph height fits the target, which also removes the one-size
        // overshoot left by the downward search.
        if (measuredHeight > height - verticalPadding) {
            while (measuredHeight > height - verticalPadding) {
                textSize--
                paint.textSize = textSize.toFloat()
                paint.getTextBounds(text, 0, text.length, oldBounds)
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.toFloat())
                textView.measure(0, 0)
                topPadding = textView.baseline + oldBounds.top
                bottomPadding = textView.measuredHeight - (textView.baseline + oldBounds.bottom)
                measuredHeight = textView.measuredHeight - topPadding - bottomPadding
                check(textSize > 0)
            }

            val debug2 = Logger.isDebugEnabled
        }
        var adjustedWidth = textView.measuredWidth
        // Runs only with a positive width limit and shrinks until the view's full measured width
        // fits.
        if (this.width > 0 && adjustedWidth > this.width) {
            while (adjustedWidth > this.width) {
                textSize--
                paint.textSize = textSize.toFloat()
                paint.getTextBounds(text, 0, text.length, oldBounds)
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.toFloat())
                textView.measure(0, 0)
                topPadding = textView.baseline + oldBounds.top
                bottomPadding = textView.measuredHeight - (textView.baseline + oldBounds.bottom)
                adjustedWidth = textView.measuredWidth
                val calculatedBounds = textView.measuredHeight
                check(textSize > 0)
            }

            val debug3 = Logger.isDebugEnabled
        }
        // Negating the gaps gives paddings that crop the font's spare space, then padding is added
        // back; for example a 12 px top gap with padding 5 yields -7.
        topPadding = -topPadding + extraHeight
        bottomPadding = -bottomPadding + extraHeight

        var result = TextLayoutParams()
        result.topPadding = topPadding
        result.textSize = textSize
        result.bottomPadding = bottomPadding
        return result
    }

    /**
     * Overwrites all four fields before fitting, so no state from an earlier call carries over.
     */
    fun calculate(width: Int, height: Int, text: String, padding: Int): TextLayoutParams {
        this.width = width
        this.height = height
        this.text = text
        this.padding = padding

        return fitText()
    }
}
