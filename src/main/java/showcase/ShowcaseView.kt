package showcase

import android.app.Activity
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

/**
 * A dimmed layer over the whole screen with a clear circle around one target view, that draws the
 * user's eye to it. A tap anywhere closes it and calls [onClosed] once.
 */
class ShowcaseView(activity: Activity, private val target: View, private val onClosed: () -> Unit) : FrameLayout(activity) {
    private val dimPaint = Paint().apply { color = Color.argb(0xB0, 0, 0, 0) }
    private val clearPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR) }
    private val targetRect = Rect()
    private val location = IntArray(2)
    private var closed = false

    init {
        setWillNotDraw(false)
        setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        isClickable = true
        setOnClickListener { hide() }
    }

    /** Lays the layer over [activity]'s window. */
    fun show(activity: Activity) {
        if (parent != null || closed) return
        val root = activity.window.decorView as ViewGroup
        root.addView(this, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    /** Takes the layer away and reports that it closed; later calls do nothing. */
    fun hide() {
        if (closed) return
        closed = true
        (parent as? ViewGroup)?.removeView(this)
        onClosed()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), dimPaint)
        target.getLocationInWindow(location)
        targetRect.set(location[0], location[1], location[0] + target.width, location[1] + target.height)
        getLocationInWindow(location)
        targetRect.offset(-location[0], -location[1])
        val radius = maxOf(targetRect.width(), targetRect.height()) * 0.6f
        canvas.drawCircle(targetRect.exactCenterX(), targetRect.exactCenterY(), radius, clearPaint)
    }
}
