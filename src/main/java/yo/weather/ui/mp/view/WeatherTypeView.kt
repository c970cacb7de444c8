/*
 * Draws an icon and a label over a selector background, inflated from a layout into this
 * FrameLayout. Focus toggles the selector's selected state. setHighLighted toggles its activated
 * state and switches the text and icon between white bold and their original style. Child views
 * are looked up by id on each access and are not cached.
 */
package yo.weather.ui.mp.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import yo.app.R

import views.ViewUtils

class WeatherTypeView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val iconView: ImageView
        get() = findViewById(R.id.icon)

    @get:SuppressLint("WrongViewCast")
    private val textView: TextView
        get() = findViewById(R.id.text)

    @get:SuppressLint("WrongViewCast")
    private val selector: View
        get() = findViewById(R.id.selector)

    /**
     * Captured in init after inflation and restored whenever the highlight is turned off.
     */
    private var defaultTextColor: Int = 0

    init {
        View.inflate(context, R.layout.weather_type_view, this)
        onFocusChangeListener = OnFocusChangeListener { v, hasFocus ->
            selector.isSelected = hasFocus
        }
        // Must follow the inflate call, because textView only exists once the layout has been
        // inflated.
        defaultTextColor = textView.currentTextColor
        ViewUtils.setupTextView(textView, false)
    }

    /**
     * The getter returns the last stored id. It does not read anything back from the ImageView.
     */
    var iconResId: Int = 0
        set(value) {
            iconView.setImageResource(value)
            field = value
        }

    var text: CharSequence = ""
        set(value) {
            textView.text = value
            field = value
        }

    fun setHighLighted(value: Boolean) {
        selector.isActivated = value
        updateHighlight(value)
    }

    private fun updateHighlight(value: Boolean) {
        if (value) {
            textView.setTextColor(Color.WHITE)
            textView.typeface = Typeface.DEFAULT_BOLD
            iconView.setColorFilter(Color.WHITE)
        } else {
            textView.setTextColor(defaultTextColor)
            textView.typeface = Typeface.DEFAULT
            // Replaces the white filter set by the highlighted branch with color 0.
            iconView.setColorFilter(0)
        }
    }
}
