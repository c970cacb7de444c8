package geometry

import android.graphics.Matrix
import android.graphics.Rect
import gesture.computeFitMatrix
import kotlin.math.max

/**
 * Sets the matrix to show a width x height bitmap whole inside the frame: scaled to fit and
 * centred, unturned.
 */
fun fitMatrix(width: Int, height: Int, frame: Rect, matrix: Matrix) {
    computeFitMatrix(width, height, frame, 0, matrix)
}

/**
 * Sets the matrix to cover the whole frame with a width x height bitmap: scaled so that both
 * sides reach the frame, centred, the overflow left outside the frame.
 */
fun fillMatrix(width: Int, height: Int, frame: Rect, matrix: Matrix) {
    matrix.reset()
    val scale = max(frame.width().toFloat() / width, frame.height().toFloat() / height)
    matrix.postScale(scale, scale)
    matrix.postTranslate(
        frame.left + (frame.width() - width * scale) / 2f,
        frame.top + (frame.height() - height * scale) / 2f
    )
}
