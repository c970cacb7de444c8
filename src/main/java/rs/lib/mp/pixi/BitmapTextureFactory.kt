/*
 * Decodes image bytes into an RsBitmap by loading them, with the given sample size, into a new
 * BitmapTexture.
 */
package rs.lib.mp.pixi

import bitmap.RsBitmap
import rs.lib.android.bitmap.BitmapTexture
import rs.lib.mp.RsError

object BitmapTextureFactory {
    @Throws(RsError::class)
    fun decodeBitmap(fileData: ByteArray, sampleSize: Int = 1): RsBitmap {
        val bitmap = BitmapTexture()
        bitmap.loadFromBytes(fileData, sampleSize)
        return bitmap
    }
}
