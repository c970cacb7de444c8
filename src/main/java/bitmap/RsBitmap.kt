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

    /** The first [size] bytes of the pixel at ([x], [y]) read high byte first; 0 outside the bitmap or without data. */
    fun getPixel(x: Int, y: Int, size: Int): Int {
        val d = data ?: return 0
        if (x < 0 || y < 0 || x >= width || y >= height) return 0
        val offset = (y * width + x) * bytesPerPixel
        var value = 0
        for (i in 0 until minOf(size, bytesPerPixel)) value = (value shl 8) or (d[offset + i].toInt() and 255)
        return value
    }

    /** Drops the pixels; a released bitmap holds no data and is not used again. */
    fun release() {
        data = null
        released = true
    }

    fun isReleased(): Boolean = released

    /** The pixel bytes (null once released); writes go straight to the bitmap. */
    val pixels: ByteArray?
        get() = data

    /** Same as release(): the bitmap's pixels are dropped. */
    fun dispose() = release()

    /** Scales the bitmap down, keeping its proportions, so its longer side is at most maxSize. */
    fun limitSize(maxSize: Int) {
        val longer = max(width, height)
        if (maxSize <= 0 || longer <= maxSize) return
        val k = maxSize.toFloat() / longer
        resize(max(1, Math.round(width * k)), max(1, Math.round(height * k)), 1)
    }

    /** A new bitmap with its own copy of the pixels. */
    fun copy(): RsBitmap {
        val b = RsBitmap()
        b.data = data?.copyOf()
        b.width = width
        b.height = height
        b.channels = channels
        b.bytesPerPixel = bytesPerPixel
        return b
    }

    fun duplicate(): RsBitmap = copy()

    /**
     * Box blur of every channel, radius pixels to each side, repeated passes times (3 passes come
     * close to a gaussian). A scale below 1 blurs a smaller copy (radius scaled alike) and scales
     * it back, which is faster for big radii.
     */
    fun blur(radius: Int, scale: Float, passes: Int) {
        if (data == null || radius <= 0 || width <= 0 || height <= 0) return
        val w = width
        val h = height
        val small = scale > 0f && scale < 1f
        if (small) resize(max(1, (w * scale).toInt()), max(1, (h * scale).toInt()), 1)
        val r = if (small) max(1, (radius * scale).toInt()) else radius
        repeat(max(1, passes)) {
            boxBlur(r, true)
            boxBlur(r, false)
        }
        if (small) resize(w, h, 1)
    }

    private fun boxBlur(r: Int, horizontal: Boolean) {
        val src = data ?: return
        val c = channels
        val out = ByteArray(src.size)
        val lines = if (horizontal) height else width
        val len = if (horizontal) width else height
        val step = if (horizontal) c else width * c
        for (line in 0 until lines) {
            val base = if (horizontal) line * width * c else line * c
            for (k in 0 until c) {
                var sum = 0
                for (i in -r..r) sum += src[base + min(len - 1, max(0, i)) * step + k].toInt() and 0xff
                for (i in 0 until len) {
                    out[base + i * step + k] = (sum / (2 * r + 1)).toByte()
                    val add = src[base + min(len - 1, i + r + 1) * step + k].toInt() and 0xff
                    val sub = src[base + max(0, i - r) * step + k].toInt() and 0xff
                    sum += add - sub
                }
            }
        }
        data = out
    }

    /** A light blur of the given radius in pixels. */
    fun soften(radius: Float) = blur(max(1, Math.round(radius)), 1f, 1)

    /** Writes each pixel's brightness into its alpha channel (a grayscale mask becomes alpha). */
    fun convertToAlpha() {
        val d = data ?: return
        if (channels < 4) return
        for (i in 0 until width * height) {
            val o = i * channels
            val lum = ((d[o].toInt() and 0xff) + (d[o + 1].toInt() and 0xff) + (d[o + 2].toInt() and 0xff)) / 3
            d[o + 3] = lum.toByte()
        }
    }

    /** Copies channel fromChannel of source (same size) into channel toChannel of this bitmap. */
    fun copyChannel(source: RsBitmap, fromChannel: Int, toChannel: Int) {
        val d = data ?: return
        val s = source.data ?: return
        val n = min(width * height, source.width * source.height)
        for (i in 0 until n) d[i * channels + toChannel] = s[i * source.channels + fromChannel]
    }

    /** Draws top (same size, RGBA) over this bitmap with its alpha; mode 1 is the plain "over". */
    fun composite(top: RsBitmap, mode: Int) {
        val d = data ?: return
        val s = top.data ?: return
        if (channels < 4 || top.channels < 4) return
        val n = min(width * height, top.width * top.height)
        for (i in 0 until n) {
            val o = i * 4
            val a = s[o + 3].toInt() and 0xff
            val da = d[o + 3].toInt() and 0xff
            for (k in 0..2) {
                val v = ((s[o + k].toInt() and 0xff) * a + (d[o + k].toInt() and 0xff) * (255 - a)) / 255
                d[o + k] = v.toByte()
            }
            d[o + 3] = (a + da * (255 - a) / 255).toByte()
        }
    }

    /** Blends each pixel's colour toward color (0xRRGGBB) as far as it is transparent; alpha stays. */
    fun fillBackground(color: Long) {
        val d = data ?: return
        if (channels < 4) return
        val bg = intArrayOf(((color shr 16) and 0xff).toInt(), ((color shr 8) and 0xff).toInt(), (color and 0xff).toInt())
        for (i in 0 until width * height) {
            val o = i * 4
            val a = d[o + 3].toInt() and 0xff
            for (k in 0..2) d[o + k] = (((d[o + k].toInt() and 0xff) * a + bg[k] * (255 - a)) / 255).toByte()
        }
    }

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
