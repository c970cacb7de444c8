/*
 * Decodes, redraws and re-encodes tile images as PNG byte arrays. Each public method decodes its
 * input with BitmapFactory, draws or crops through Canvas and Bitmap, encodes the result, and
 * recycles every bitmap it created before returning. mergeTiles combines a square grid of TileData
 * images into one image of TileData.size. cropTile cuts one square cell out of a larger image and
 * scales it up to that size.
 */
package tiles2

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import app.telemetry.CrashReporting
import app.tilecache.TileData
import java.io.ByteArrayOutputStream
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Processes tile images - cropping, decoding, encoding, etc.
 */
object TileImageProcessor {

    /**
     * 255 / 2 = 127.5 rounds to alpha 128, about half opacity.
     */
    private val alphaPaint by lazy { Paint().apply { alpha = (255 / 2f).roundToInt() } }


    /**
     * Drawing through alphaPaint onto a fresh transparent ARGB_8888 bitmap halves the opacity of
     * every pixel.
     */
    private fun copyBitmap(bitmap: Bitmap): Bitmap {
        val copy = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        Canvas(copy).drawBitmap(bitmap, 0F, 0F, alphaPaint)
        return copy
    }

    /**
     * The decoded source is recycled as soon as the faded copy exists, so only one of the two is
     * held while encoding.
     */
    fun applyAlphaPng(bitmapBytes: ByteArray): ByteArray {
        val bitmap = BitmapFactory.decodeByteArray(bitmapBytes, 0, bitmapBytes.size)
        val copy = copyBitmap(bitmap)
        bitmap.recycle()

        val data = BitmapEncoder.toPngBytes(copy)
        copy.recycle()
        return data
    }

    /**
     * Builds a 256-pixel white tile showing its own x, y, z in red text with a black border.
     */
    fun createLabeledTile(x: Int, y: Int, z: Int): ByteArray {
        val tileSize = 256
        val bitmap = Bitmap.createBitmap(tileSize, tileSize, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        bitmap.eraseColor(Color.WHITE)

        val textPaint = Paint()
        textPaint.color = Color.RED
        textPaint.alpha = 255
        textPaint.textSize = 20f

        val text = "${x.toString()}, $y, $z"
        canvas.drawText(text, 100f, 100f, textPaint)

        val borderPaint = Paint()
        borderPaint.color = Color.BLACK
        borderPaint.alpha = 255
        borderPaint.strokeWidth = 2f
        borderPaint.style = Paint.Style.STROKE
        canvas.drawRect(
            0f, 0f,
            tileSize.toFloat(), tileSize.toFloat(),
            borderPaint
        )

        val tempOutputStream = ByteArrayOutputStream()
        // PNG is lossless, so the quality value 70 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 70, tempOutputStream)
        val bytes = tempOutputStream.toByteArray()
        bitmap.recycle()
        return bytes
    }


    fun mergeTiles(tileDataList: List<TileData>): ByteArray {
        // An empty list throws here; the minimum x and y become the grid origin.
        val minX = checkNotNull(tileDataList.minByOrNull { it.params.x }).params.x
        val minY = checkNotNull(tileDataList.minByOrNull { it.params.y }).params.y
        // The list is treated as a square grid; 4 tiles give dim 2, and any count that is not a
        // perfect square is truncated, e.g. 5 gives 2.
        val dim = sqrt(tileDataList.size.toDouble()).toInt()
        val singlePartSize = TileData.size

        val mergedBitmap =
            Bitmap.createBitmap(singlePartSize, singlePartSize, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(mergedBitmap)

        // One bitmap is reused for decoding all parts
        val reuseOptions = BitmapFactory.Options().apply {
            // Decoding into this one bitmap requires each part to decode to TileData.size square.
            inBitmap = Bitmap.createBitmap(TileData.size, TileData.size, Bitmap.Config.ARGB_8888)
            inSampleSize = 1
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }

        val paint = Paint()
        val matrix = Matrix()

        // Each part is scaled by 1 / dim so the whole grid fits the single-tile output.
        val targetSize = 1.0f / dim

        tileDataList.forEach { tile ->
            val x = tile.params.x
            val y = tile.params.y

            val singlePartImage = tile.data

            val singlePartBitmap = BitmapFactory.decodeByteArray(
                singlePartImage, 0, singlePartImage.size, reuseOptions
            )

            matrix.reset()
            // Translate, then scale: with size 256 and dim 2, the tile at (minX + 1, minY) moves
            // to (256, 0), then scales to (128, 0) at 128 pixels.
            matrix.setTranslate(
                (x - minX) * singlePartSize.toFloat(), (y - minY) * singlePartSize.toFloat()
            )
            matrix.postScale(targetSize, targetSize)

            canvas.drawBitmap(singlePartBitmap, matrix, paint)

            // Only bitmaps other than the shared one are recycled per tile; the shared bitmap is
            // recycled once after the loop.
            if (singlePartBitmap != reuseOptions.inBitmap) {
                singlePartBitmap.recycle()
            }
        }
        reuseOptions.inBitmap.recycle()

        val byteArrayOutputStream = ByteArrayOutputStream()
        check(mergedBitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream))
        mergedBitmap.recycle()

        return byteArrayOutputStream.toByteArray()
    }

    /**
     * Crops a square region of a tile image and scales it to the tile size
     */
    fun cropTile(tileImage: ByteArray, x: Int, y: Int, size: Int): ByteArray {
        val bitmap = BitmapFactory.decodeByteArray(tileImage, 0, tileImage.size, null)
        checkNotNull(bitmap)
        // Cell indices become pixel offsets; x = 1 with size 128 starts at pixel 128.
        var xx = x * size
        var yy = y * size

        // An overrun is clamped to the last full window and reported, not thrown, so cropping
        // continues; the "x" key records the offset before clamping.
        if (xx + size > bitmap.width) {
            CrashReporting.instance.apply {
                setIntKey("x", xx)
                xx = bitmap.width - size

                setIntKey("bitmap.width", bitmap.width)
                recordException(
                    IllegalStateException("x + width must be <= bitmap.width()")
                )
            }
        }

        // Same clamping and reporting as the x axis, applied to height.
        if (yy + size > bitmap.height) {
            CrashReporting.instance.apply {
                setIntKey("y", yy)
                yy = bitmap.height - size

                setIntKey("bitmap.height", bitmap.height)
                recordException(
                    IllegalStateException("y + height must be <= bitmap.height()")
                )
            }
        }

        val cropped = Bitmap.createBitmap(bitmap, xx, yy, size, size)
        // Filtering is enabled, so the upscaled crop is interpolated.
        val scaledBitmap = Bitmap.createScaledBitmap(
            cropped,
            TileData.size,
            TileData.size,
            true
        )
        cropped.recycle()
        val data = BitmapEncoder.toPngBytes(scaledBitmap)
        scaledBitmap.recycle()
        bitmap.recycle()
        return data
    }

}
