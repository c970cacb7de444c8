/*
 * Overlay that shows a progress message with an optional cancel button and blocks touches to the
 * views below it. Touch interception lets only touches inside the cancel button's on-screen
 * rectangle reach children, and the view consumes the rest itself. Pressing cancel dispatches
 * cancelEvent, whose listeners are dropped when the view leaves the window.
 */
package yo.ui.view

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import i18n.Strings
import app.resources2.ColorIds
import app.resources2.MenuIds
import app.resources2.ViewIds
import rs.lib.mp.event.EventDispatcher2

class ProgressView : FrameLayout, View.OnTouchListener {
    @JvmField
    var cancelEvent = EventDispatcher2()
    /**
     * Reused on every intercepted touch to avoid allocating a Rect per event.
     */
    private val visibleRect: Rect = Rect()

    private lateinit var cancelButton: Button
    private lateinit var messageView: TextView

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        return true
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return true
    }

    /**
     * Compares raw screen coordinates with the button's global visible rect; a touch outside it
     * returns true and is taken by onTouchEvent.
     */
    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        cancelButton.getGlobalVisibleRect(visibleRect)
        return !visibleRect.contains(event.rawX.toInt(), event.rawY.toInt())
    }

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : super(
        context,
        attrs,
        defStyle
    ) {
        LayoutInflater.from(context).inflate(MenuIds.progressView, this, true)

        setOnTouchListener(this)
        setBackgroundColor(ContextCompat.getColor(context, ColorIds.progressBackground))

        messageView = findViewById(ViewIds.progressText)

        cancelButton = findViewById(ViewIds.cancelButton)
        cancelButton.text = Strings.get("Cancel")
        cancelButton.isClickable = true
        cancelButton.setOnClickListener { cancelEvent.dispatch() }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        cancelEvent.removeAll()
    }

    fun setText(s: String?) {
        messageView.text = s
    }

    fun setCancelable(value: Boolean) {
        cancelButton.visibility = if (value) View.VISIBLE else View.GONE
        // Reinstalls the same dispatching listener as the constructor.
        cancelButton.setOnClickListener { cancelEvent.dispatch() }
    }
}
