/*
 * An RsBitmap subclass that can be built straight from pixel bytes or loaded from file data. Data
 * for which isHief is true is decoded through Android's BitmapFactory and converted to
 * four-channel bytes; all other data goes to the base loader.
 */
package rs.lib.android.bitmap

import android.graphics.BitmapFactory
import app.log3.AppLog
import bitmap.RsBitmap as Bitmap2
import rs.lib.mp.RsError

class BitmapTexture : Bitmap2 {

    // create texture from data
    constructor(pngBytes: ByteArray?, width: Int, height: Int, pixelFormat: PixelFormat) : super() {
        data = pngBytes
        this.width = width
        this.height = height
        channels = if (pixelFormat == PixelFormat.GRAYSCALE) 1 else 4
    }

    /**
     * An empty RGBA texture with no data and zero size.
     */
    constructor() : this(null, 0, 0, PixelFormat.RGBA)

    @Throws(RsError::class)
    override fun loadFromBytes(fileData: ByteArray, pivot: Int) {
        try {
            if (!Bitmap2.isHief(fileData)) {
                super.loadFromBytes(fileData, pivot)
            } else {
                try {
                    val bitmap = BitmapFactory.decodeByteArray(fileData, 0, fileData.size)
                        ?: return
                    data = TextureUtil.bitmapToBytes(bitmap)
                    TextureUtil.convert_argb_to_rgba(data, 16777215)
                    width = bitmap.width
                    height = bitmap.height
                    bytesPerPixel = 4
                    channels = 4
                    // The Android bitmap is freed once its pixels have been copied into data.
                    bitmap.recycle()
                } catch (e: IllegalArgumentException) {
                    AppLog.error("BitmapFactory.decodeByteArray() failed on HIEF file data")
                }
            }
        } catch (e: OutOfMemoryError) {
            throw RsError("outOfMemory", "Out of memory in RsBitmap.load()")
        }
    }


    enum class PixelFormat {
        GRAYSCALE, RGBA;
    }


}
