/*
 * Keeps the system back gesture out of two strips, each 20 dp wide and covering the top half of
 * the view at the left and right edges. The strips are rebuilt after every layout so they follow
 * the view's current size.
 */
package yo.radar.view

import android.content.Context
import android.graphics.Rect
import android.os.Build
import android.util.AttributeSet
import android.widget.FrameLayout
import app.android.DeviceUtils

class TouchInterceptor constructor(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    private val exclusionRects = arrayListOf<Rect>()

    private fun updateExclusionRects() {
        // systemGestureExclusionRects exists only from API level 29.
        if (Build.VERSION.SDK_INT < 29) {
            return
        }
        exclusionRects.clear()
        val w = DeviceUtils.dpToPx(20)
        val h = height / 2
        val rect1 = Rect(0, 0, w, h)
        val rect2 = Rect(width - w, 0, width, h)
        exclusionRects.add(rect1)
        exclusionRects.add(rect2)
        systemGestureExclusionRects = exclusionRects
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        updateExclusionRects()
    }
}
