package gesture

import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RectF
import geometry.ViewGeometry

/**
 * Sets the matrix to show a bitmapWidth x bitmapHeight bitmap, turned by rotation degrees,
 * scaled to fit inside the frame and centred in it.
 */
fun computeFitMatrix(bitmapWidth: Int, bitmapHeight: Int, frame: Rect, rotation: Int, matrix: Matrix) {
    matrix.reset()
    ViewGeometry.applyRotation(matrix, rotation, bitmapWidth.toFloat(), bitmapHeight.toFloat())
    val turned = (((rotation % 360) + 360) % 360) / 90 % 2 != 0
    val width = if (turned) bitmapHeight else bitmapWidth
    val height = if (turned) bitmapWidth else bitmapHeight
    val scale = ViewGeometry.computeScale(frame.width().toFloat(), frame.height().toFloat(), width, height)
    matrix.postScale(scale, scale)
    matrix.postTranslate(
        frame.left + (frame.width() - width * scale) / 2f,
        frame.top + (frame.height() - height * scale) / 2f
    )
}

/**
 * Scales rect, keeping its aspect ratio, to the largest size that fits inside frame, and
 * centres it there.
 */
fun fitInto(rect: RectF, frame: RectF) {
    if (rect.width() <= 0f || rect.height() <= 0f) {
        rect.set(frame.centerX(), frame.centerY(), frame.centerX(), frame.centerY())
        return
    }
    val scale = minOf(frame.width() / rect.width(), frame.height() / rect.height())
    val width = rect.width() * scale
    val height = rect.height() * scale
    val left = frame.centerX() - width / 2f
    val top = frame.centerY() - height / 2f
    rect.set(left, top, left + width, top + height)
}

/**
 * Sets out to the rectangle progress of the way from start to end (0 gives start, 1 gives end),
 * each edge moving linearly.
 */
fun interpolateRect(out: RectF, progress: Float, start: RectF, end: RectF) {
    out.set(
        start.left + (end.left - start.left) * progress,
        start.top + (end.top - start.top) * progress,
        start.right + (end.right - start.right) * progress,
        start.bottom + (end.bottom - start.bottom) * progress
    )
}
