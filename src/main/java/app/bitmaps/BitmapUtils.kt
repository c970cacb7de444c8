/*
 * Bitmap helpers. captureScreen reads a rectangle of the current GL framebuffer into an ARGB_8888
 * bitmap, and rotateBitmap2 returns a rotated copy while recycling the source.
 */
package app.bitmaps

import android.graphics.Bitmap
import android.graphics.Matrix
import android.opengl.GLES20
import app.core.Log2
import app.android.DeviceUtils
import java.nio.ByteBuffer
import java.nio.ByteOrder
import app.telemetry.CrashReporting

object BitmapUtils {

    @JvmStatic
    fun captureScreen(x: Int, y: Int, width: Int, height: Int): Bitmap {
        // Four bytes per RGBA pixel: a 100x50 area needs 20000 bytes.
        val b = ByteBuffer.allocateDirect(width * height * 4)
        b.order(ByteOrder.LITTLE_ENDIAN)
        GLES20.glReadPixels(x, y, width, height, GLES20.GL_RGBA,
                GLES20.GL_UNSIGNED_BYTE, b)
        // glReadPixels fills rows starting from the bottom of the framebuffer, so the rows are
        // reordered before they are copied into the bitmap, which is stored top-down.
        flipVertically(b, width, height)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        bitmap.copyPixelsFromBuffer(b)

        b.clear()

        return bitmap
    }

    private fun flipVertically(buffer: ByteBuffer, width: Int, height: Int) {
        val rowSize = width * 4
        val temp = ByteArray(rowSize)
        var i = 0
        // Runs height / 2 times; for example, height 5 gives two passes.
        while (i++ < height / 2) {
            buffer.get(temp)
            System.arraycopy(buffer.array(), buffer.limit() - buffer.position(), buffer.array(), buffer.position() - rowSize, rowSize)
            System.arraycopy(temp, 0, buffer.array(), buffer.limit() - buffer.position(), rowSize)
        }

        // Rewinds so that copyPixelsFromBuffer reads from the first byte.
        buffer.rewind()
    }

    /**
     * Rotates a bitmap
     * @param bitmap the bitmap to rotate, recycled when a new bitmap is created
     * @param rotation the number of degrees to rotate the bitmap
     * @return the rotated bitmap, the same bitmap when rotation is 0, or null if the result has been recycled
     */
    @JvmStatic
    fun rotateBitmap2(bitmap: Bitmap, rotation: Int): Bitmap? {
        if (rotation != 0) {

            val matrix = Matrix()
            matrix.setRotate(rotation.toFloat())
            val rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, false)

            Log2.info("rotateBitmap(), before recycle(), availableMb=${DeviceUtils.getAvailableMemoryMb()}, width=${bitmap.width}, height=${bitmap.height}")
            // createBitmap can return the source itself, and recycling the source in that case
            // would recycle the result.
            if (rotatedBitmap != bitmap)
                bitmap.recycle()

            Log2.info("rotateBitmap(), after recycle(), availableMb=${DeviceUtils.getAvailableMemoryMb()}")

            // A recycled result is reported to crash reporting and returned to the caller as null.
            if (rotatedBitmap.isRecycled) {
                CrashReporting.recordException(IllegalStateException("rotateBitmap: result is recycled!"))
                return null
            }

            return rotatedBitmap
        }
        else return bitmap
    }

}
