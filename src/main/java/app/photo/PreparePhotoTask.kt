/*
 * Loads an image from an ImageSource on a background thread and shrinks it so that its longer side
 * is at most maxSize. It then applies the EXIF rotation and keeps the result as JPEG bytes at
 * quality 70. It first decodes only the bounds, then decodes using a sample size from
 * PhotoLandscapeHelper, and rescales exactly if the result is still too large. If the stream
 * cannot be opened or the image cannot be decoded, jpegBytes stays null, so callers must check it
 * when the task ends.
 */
package app.photo

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import app.imagesource.ImageSource
import app.log3.AppLog
import app.core.Clock
import app.graphics.ExifReader
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import kotlin.math.roundToInt
import photo.PhotoLandscapeHelper
import rs.lib.mp.task.CoroutineTask
import v4.AppContext

class PreparePhotoTask(
    private val imageStreamProvider: ImageSource,
    private val maxSize: Int,
) : CoroutineTask(Clock.backgroundThread()) {
    private val context = AppContext.getInstance().getContext()
    /**
     * Null until doRun succeeds; also stays null when JPEG compression fails.
     */
    var jpegBytes: ByteArray? = null
        private set

    override fun doRun() {
        val stream = try {
            imageStreamProvider.openStream()
        } catch (e: Exception) {
            AppLog.error(e)
            return
        }
        val inputStream = checkNotNull(stream)
        // The whole image is buffered because the same bytes are decoded twice and read again for
        // EXIF.
        val imageBytes = inputStream.readBytes()
        inputStream.close()
        val opts = BitmapFactory.Options()
        opts.inJustDecodeBounds = true
        BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size, opts)
        val sourceWidth = opts.outWidth
        val sourceHeight = opts.outHeight
        AppLog.info(TAG, "run: source=" + sourceWidth + "x" + sourceHeight + ", maxSize=" + maxSize)

        var resizeRatio = 1f
        // Example: 4000x3000 with maxSize 1024 gives resizeRatio 4000/1024 ≈ 3.91, while 800x600
        // keeps 1 and is decoded at full size.
        val maxDimension = Math.max(opts.outHeight, opts.outWidth)
        if (maxDimension > maxSize) {
            resizeRatio = maxDimension / maxSize.toFloat()
        }
        var bitmap: Bitmap?
        if (resizeRatio > 1) {
            opts.inJustDecodeBounds = false
            // floor then roundToInt turns 3.91 into 3 before the helper picks the sample size;
            // sampling alone can leave the bitmap above maxSize, which the next step handles.
            opts.inSampleSize = PhotoLandscapeHelper.computeSampleSize(
                Math.floor(resizeRatio.toDouble()).toFloat().roundToInt(), false)
            bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size, opts)

            if (bitmap != null && (bitmap.width > maxSize || bitmap.height > maxSize)) {
                // Exact rescale so the longer side equals maxSize: a sampled 2000x1500 bitmap with
                // maxSize 1024 gets ratio 0.512 and becomes 1024x768.
                resizeRatio = maxSize.toFloat() / bitmap.width.coerceAtLeast(bitmap.height)
                val scaled = Bitmap.createScaledBitmap(bitmap,
                    (bitmap.width * resizeRatio).roundToInt(),
                    (bitmap.height * resizeRatio).roundToInt(), false)
                bitmap.recycle()
                bitmap = scaled
            }
        }
        else {
            // Uses fresh Options because opts still has inJustDecodeBounds set, which would return
            // no bitmap.
            bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size, BitmapFactory.Options())
        }
        if (bitmap == null) return

        val exifStream = ByteArrayInputStream(imageBytes)
        // Orientation is read from the original bytes because BitmapFactory does not apply EXIF
        // rotation; the value is used as degrees for Matrix.setRotate.
        val rotation = ExifReader.readOrientation(exifStream)
        exifStream.close()
        AppLog.info(TAG, "run: rotation=$rotation")
        if (rotation != 0) {
            val matrix = Matrix()
            matrix.setRotate(rotation.toFloat())
            val originalBitmap = bitmap
            // A 90 or 270 degree rotation swaps width and height; the source is recycled only
            // after the rotated copy exists.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, false)
            originalBitmap.recycle()
        }

        val os = ByteArrayOutputStream()
        if (bitmap.compress(Bitmap.CompressFormat.JPEG, 70, os)) {
            AppLog.info(TAG, "run: result " + bitmap.width + "x" + bitmap.height)
            jpegBytes = os.toByteArray()
        }
        // Recycled whether or not compression succeeded, since only the bytes are kept.
        bitmap.recycle()
    }

    companion object {
        private const val TAG = "AuthorLandscape.PreparePhotoForInferenceTask"
    }
}
