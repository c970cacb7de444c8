package graphics

import android.graphics.Bitmap
import bitmap.RsBitmap

/**
 * Turns decoded pixels back into an Android bitmap, so the system can take the wallpaper colors
 * from them. The caller recycles the bitmap it gets.
 */
object PaletteExtractor {
    /** Takes the wallpaper colors of [photo] (an RsBitmap) and keeps them in [texture]'s frames; needs API 27. */
    @JvmStatic
    fun extract(photo: Any?, texture: rs.lib.mp.pixi.Texture) {
        if (photo !is RsBitmap || android.os.Build.VERSION.SDK_INT < 27) return
        val bitmap = toBitmap(photo) ?: return
        texture.frames.colors = android.app.WallpaperColors.fromBitmap(bitmap)
        bitmap.recycle()
    }

    @JvmStatic
    fun toBitmap(source: RsBitmap): Bitmap? {
        val data = source.data ?: return null
        val w = source.width
        val h = source.height
        if (w <= 0 || h <= 0) return null
        val c = source.channels
        if (data.size < w * h * c) return null
        val pixels = IntArray(w * h)
        for (i in pixels.indices) {
            val o = i * c
            if (c == 1) {
                val v = data[o].toInt() and 0xff
                pixels[i] = (0xff shl 24) or (v shl 16) or (v shl 8) or v
            } else {
                val r = data[o].toInt() and 0xff
                val g = data[o + 1].toInt() and 0xff
                val b = data[o + 2].toInt() and 0xff
                val a = if (c > 3) data[o + 3].toInt() and 0xff else 0xff
                pixels[i] = (a shl 24) or (r shl 16) or (g shl 8) or b
            }
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888)
    }
}
