package yo.widget.view

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.TypedValue
import androidx.appcompat.widget.AppCompatTextView

/**
 * A label with a small square of a colour at its end, as the widget theme editor shows the
 * background and text colours the user picked. The square has a thin grey border, so white and
 * transparent colours still show.
 */
class ColorBoxTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle,
) : AppCompatTextView(context, attrs, defStyleAttr) {
    private val box = GradientDrawable()

    init {
        val size = dp(24f)
        box.setSize(size, size)
        box.setStroke(dp(1f), 0xff9e9e9e.toInt())
        compoundDrawablePadding = dp(12f)
        setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, box, null)
    }

    fun setBoxColor(color: Int) {
        box.setColor(color)
        invalidate()
    }

    private fun dp(value: Float): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, resources.displayMetrics).toInt()
}
