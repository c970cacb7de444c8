/*
 * Lays out a clickable, focusable button as a vertical, centred column of an icon above a caption.
 * The caption stays hidden until setCaption gives it non-empty text, and setEnabled also sets the
 * whole view's alpha so a disabled button looks dimmed.
 */
package yo.valdero.ui.view

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * A button of the photo editor's bottom bar: an icon above a short caption, dimmed while disabled.
 */
class BottomBarButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {
    private val icon = ImageView(context)
    private val caption = TextView(context)

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        isClickable = true
        isFocusable = true
        addView(icon, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        caption.gravity = Gravity.CENTER
        caption.textSize = 12f
        // Hidden at first, so a button given only an icon centres that icon alone.
        caption.visibility = View.GONE
        addView(caption, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
    }

    fun setCaption(text: CharSequence?) {
        caption.text = text
        // Null or empty text hides the caption, so it takes no room in the column.
        caption.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    fun setButtonDrawable(drawable: Drawable?) {
        icon.setImageDrawable(drawable)
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        // Alpha is set on the layout itself, so the icon and caption dim together.
        alpha = if (enabled) 1f else 0.4f
    }
}
