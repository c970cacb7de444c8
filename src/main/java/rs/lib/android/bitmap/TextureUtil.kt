/*
 * Turns Android bitmaps into byte buffers and RGBA BitmapTexture objects. bitmapToBytes unpacks
 * each packed pixel into four bytes. createTexture then runs the native conversion on that buffer
 * in place, times it, and wraps the buffer with the bitmap's size.
 */
package rs.lib.android.bitmap

import android.graphics.Bitmap
import app.log3.AppLog

object TextureUtil {
    private var rgbaChannels = 1
    private var grayChannels = 2

    /**
     * getPixels gives one packed int per pixel with alpha in the top byte, and each is written as
     * r, g, b, a; for example, 0x80FF2010 becomes FF 20 10 80. The output holds 4 * width * height
     * bytes.
     */
    fun bitmapToBytes(bitmap: Bitmap): ByteArray {
        val ARGB_CHANNELS = 4
        val w = bitmap.width
        val h = bitmap.height
        val pixels = IntArray(w * h)
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h)

        val bytes = ByteArray(ARGB_CHANNELS * w * h)
        for (i in pixels.indices) {
            bytes[i * ARGB_CHANNELS + 0] = ((pixels[i] shr 16) and 0xFF).toByte() // r
            bytes[i * ARGB_CHANNELS + 1] = ((pixels[i] shr 8) and 0xFF).toByte() // g
            bytes[i * ARGB_CHANNELS + 2] = ((pixels[i]) and 0xFF).toByte() // b
            bytes[i * ARGB_CHANNELS + 3] = ((pixels[i] shr 24) and 0xFF).toByte() // a
        }
        return bytes
    }


    @JvmStatic
    fun createTexture(bitmap: Bitmap, name: String, colorFormat: Int): BitmapTexture {
        val bytes = bitmapToBytes(bitmap)
        val start = System.currentTimeMillis()
        convert_argb_to_rgba(bytes, colorFormat)
        // This is the elapsed time in seconds. A conversion over half a second is logged with the
        // bitmap size and the whole-second count.
        val time = (System.currentTimeMillis() - start) / 1000f
        if (time.toDouble() > 0.5) {
            AppLog.info("convertARGB_8888toRGBA_8888(), width=" + bitmap.width + ", height=" + bitmap.height + ", " + time + "s")
            AppLog.debug("argb-rgba pause", "" + Math.floor(time.toDouble()))
        }

        val t = bytes
        return BitmapTexture(t, bitmap.width, bitmap.height, BitmapTexture.PixelFormat.RGBA)
    }


    /**
     * Implemented natively; it rewrites the given buffer in place.
     */
    external fun convert_argb_to_rgba(bytes: ByteArray?, colorFormat: Int)
}
