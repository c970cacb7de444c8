package widget

import android.view.View
import android.widget.RemoteViews

object RemoteViewUtils {
    /**
     * Sets the background color of a view.
     */
    @JvmStatic
    fun setBackgroundColor(rv: RemoteViews, viewId: Int, color: Int) {
        // RemoteViews calls this View method by name through reflection when the widget is
        // applied, so the name must match an int setter on the target view.
        setIntProperty(rv, viewId, "setBackgroundColor", color)
    }

    /**
     * Sets the color filter color of an image.
     */
    @JvmStatic
    fun setColorFilter(rv: RemoteViews, viewId: Int, color: Int) {
        setIntProperty(rv, viewId, "setColorFilter", color)
    }

    /**
     * Sets the color filter color of an image, ensuring full opacity.
     */
    @JvmStatic
    fun setColorFilterOpaque(rv: RemoteViews, viewId: Int, color: Int) {
        // OR-ing in 0xFF000000 forces the alpha byte to 255, e.g. 0x3300FF00 becomes 0xFF00FF00;
        // the RGB bits are left untouched.
        setIntProperty(rv, viewId, "setColorFilter", color or -0x1000000) // X|0xFF000000
    }

    /**
     * Sets the left and right layout margins, in pixels.
     */
    @JvmStatic
    fun setViewMargin(remoteViews: RemoteViews, viewId: Int, margin: Float) {
        // Only left and right are set, each in pixels (unit 0); top and bottom margins keep their
        // layout values.
        remoteViews.setViewLayoutMargin(viewId, RemoteViews.MARGIN_LEFT, margin, 0)
        remoteViews.setViewLayoutMargin(viewId, RemoteViews.MARGIN_RIGHT, margin, 0)
    }

    /**
     * Sets an image's alpha level.
     */
    @JvmStatic
    fun setImageAlpha(rv: RemoteViews, viewId: Int, alpha: Int) {
        rv.setInt(viewId, "setImageAlpha", alpha)
    }


    @JvmStatic
    private fun setIntProperty(views: RemoteViews, viewId: Int, methodName: String, value: Int) {
        views.setInt(viewId, methodName, value)
    }

    /**
     * Sets the text size in pixels (0).
     * @param size size to set
     */
    @JvmStatic
    fun setTextSize(rv: RemoteViews, viewId: Int, size: Int) {
        // Unit 0 is TypedValue.COMPLEX_UNIT_PX, so size is in raw pixels.
        rv.setTextViewTextSize(viewId, 0, size.toFloat())
    }

    /**
     * Sets the text size in DIP (1).
     * @param size size to set
     */
    @JvmStatic
    fun setTextSizeDip(rv: RemoteViews, viewId: Int, size: Int) {
        // Unit 1 is TypedValue.COMPLEX_UNIT_DIP, so size is scaled by screen density.
        rv.setTextViewTextSize(viewId, 1, size.toFloat())
    }

    @JvmStatic
    fun setVisibility(remoteViews: RemoteViews, viewId: Int, visible: Boolean) {
        // GONE frees the view's layout space, unlike setVisibleOrInvisible below.
        remoteViews.setViewVisibility(viewId, if (visible) View.VISIBLE else View.GONE)
    }

    @JvmStatic
    fun setVisibleOrInvisible(remoteViews: RemoteViews, viewId: Int, visible: Boolean) {
        // INVISIBLE hides the view but keeps its layout space, so siblings do not shift.
        remoteViews.setViewVisibility(viewId, if (visible) View.VISIBLE else View.INVISIBLE)
    }
}
