package bitmap

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import rs.lib.mp.RsError
import kotlin.math.max
import kotlin.math.min

/**
 * Pixels of a decoded image, kept as bytes for upload to a GL texture: width x height pixels of
 * channels bytes each (4 for RGBA, 1 for grayscale), rows from the top.
 */
open class RsBitmap {
    var data: ByteArray? = null
    var width = 0
    var height = 0
    var channels = 4
    var bytesPerPixel = 4

    /** The number of bytes of one pixel, as the texture upload reads it. */
    val componentCount: Int
        get() = channels

    /**
     * Decodes image file bytes (PNG, JPEG, WebP) into RGBA pixels. A sampleSize above 1 decodes
     * at 1/sampleSize of the image size. Data that can't be decoded throws RsError.
     */
    @Throws(RsError::class)
    open fun loadFromBytes(fileData: ByteArray, sampleSize: Int) {
        val options = BitmapFactory.Options()
        options.inSampleSize = max(1, sampleSize)
        options.inPremultiplied = false
        val bitmap = BitmapFactory.decodeByteArray(fileData, 0, fileData.size, options)
            ?: throw RsError("decode", "Image data could not be decoded")
        setPixels(bitmap)
        bitmap.recycle()
    }

    /** Takes the pixels of an Android bitmap as RGBA bytes. */
    fun setPixels(bitmap: Bitmap) {
        val w = bitmap.width
        val h = bitmap.height
        val argb = IntArray(w * h)
        bitmap.getPixels(argb, 0, w, 0, 0, w, h)
        val bytes = ByteArray(w * h * 4)
        for (i in argb.indices) {
            val c = argb[i]
            bytes[i * 4] = (c shr 16).toByte()
            bytes[i * 4 + 1] = (c shr 8).toByte()
            bytes[i * 4 + 2] = c.toByte()
            bytes[i * 4 + 3] = (c ushr 24).toByte()
        }
        data = bytes
        width = w
        height = h
        channels = 4
        bytesPerPixel = 4
    }

    /**
     * Scales the pixels to newWidth x newHeight. Filter 0 takes the nearest pixel, any other value
     * blends the four nearest ones.
     */
    fun resize(newWidth: Int, newHeight: Int, filter: Int) {
        val src = data ?: return
        if (newWidth <= 0 || newHeight <= 0 || width <= 0 || height <= 0) return
        if (newWidth == width && newHeight == height) return
        val c = channels
        val out = ByteArray(newWidth * newHeight * c)
        val sx = width.toFloat() / newWidth
        val sy = height.toFloat() / newHeight
        for (y in 0 until newHeight) {
            val fy = max(0f, (y + 0.5f) * sy - 0.5f)
            val y0 = min(fy.toInt(), height - 1)
            val y1 = min(y0 + 1, height - 1)
            val ty = fy - y0
            for (x in 0 until newWidth) {
                val fx = max(0f, (x + 0.5f) * sx - 0.5f)
                val x0 = min(fx.toInt(), width - 1)
                val x1 = min(x0 + 1, width - 1)
                val tx = fx - x0
                val o = (y * newWidth + x) * c
                for (k in 0 until c) {
                    if (filter == 0) {
                        val nx = if (tx < 0.5f) x0 else x1
                        val ny = if (ty < 0.5f) y0 else y1
                        out[o + k] = src[(ny * width + nx) * c + k]
                    } else {
                        val p00 = src[(y0 * width + x0) * c + k].toInt() and 0xff
                        val p10 = src[(y0 * width + x1) * c + k].toInt() and 0xff
                        val p01 = src[(y1 * width + x0) * c + k].toInt() and 0xff
                        val p11 = src[(y1 * width + x1) * c + k].toInt() and 0xff
                        val top = p00 + (p10 - p00) * tx
                        val bottom = p01 + (p11 - p01) * tx
                        out[o + k] = (top + (bottom - top) * ty + 0.5f).toInt().toByte()
                    }
                }
            }
        }
        data = out
        width = newWidth
        height = newHeight
    }

    private var released = false

    /** Drops the pixels; a released bitmap holds no data and is not used again. */
    fun release() {
        data = null
        released = true
    }

    fun isReleased(): Boolean = released

    companion object {
        /**
         * True for HEIF/HEIC data: an ISO "ftyp" box at offset 4 whose brand is heic, heix, hevc,
         * hevx, mif1 or msf1.
         */
        @JvmStatic
        fun isHief(data: ByteArray): Boolean {
            if (data.size < 12) return false
            val box = String(data, 4, 4, Charsets.US_ASCII)
            if (box != "ftyp") return false
            val brand = String(data, 8, 4, Charsets.US_ASCII)
            return brand in setOf("heic", "heix", "hevc", "hevx", "mif1", "msf1")
        }
    }
}
