/*
 * Builds JPEG thumbnail files for landscapes, either from a photo.jpg entry inside a landscape
 * archive or from a standalone photo URI. Both public entry points return an existing file at
 * thumbnailPath untouched. Otherwise they decode a downsampled bitmap, rotate it by the manifest
 * default view's rotation and write it at JPEG quality 80. Decoding runs in two passes: the first
 * reads only bounds to choose a power-of-two sample size from the display's shorter side, and the
 * second decodes, crops to the requested size with ThumbnailUtils and rotates by the EXIF
 * orientation. The width, height, uri and bitmap fields carry state from createArchiveThumbnail
 * into extractPhotoBitmap, so concurrent calls on one instance would overwrite each other's
 * values.
 */
package app.thumbnail

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ThumbnailUtils
import android.net.Uri
import app.android.CloseUtils
import app.bitmaps.BitmapUtils
import app.imagesource.FileSource
import app.imagesource.ImageSource
import app.imagesource.InputStreamHelper
import app.imagesource.NamedZipEntrySource
import app.imagesource.UriSource
import app.telemetry.CrashReporting
import v4.AppContext
import v4.Logger
import photo.PhotoLandscapeHelper
import rs.lib.mp.file.FileUtils
import app.image.Checks
import util.DisplaySize
import app.graphics.ExifReader
import yo.lib.mp.model.landscape.LandscapeInfo
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

class LandscapeThumbnailHelper {
    private val context: Context = AppContext.get().getContext()
    private val photoHelper = PhotoLandscapeHelper(context)
    private var bitmap: Bitmap? = null
    private var width = 0
    private var height = 0
    private var uri: Uri? = null

    /**
     * Fills the bitmap field from the archive at uri. It returns false only on IOException or when
     * the content stream cannot be opened. Finding no photo.jpg entry, or failing to decode it,
     * still returns true with bitmap left null, so callers check bitmap instead of the result.
     */
    private fun extractPhotoBitmap(): Boolean {
        // createArchiveThumbnail sets uri before calling, so this only throws if that order is
        // broken.
        uri ?: throw IllegalStateException("Required value was null.")
        val isContent = uri!!.scheme == "content"
        // A content URI can only be read as a stream, so the zip is scanned sequentially with
        // ZipInputStream; file URIs below use ZipFile for random access.
        if (isContent) {
            var inputStream: ZipInputStream? = null
            return try {
                val stream = InputStreamHelper.StreamOpener.openStream(context, uri!!) ?: return false
                inputStream = ZipInputStream(stream)
                var entry: ZipEntry?
                while (inputStream.nextEntry.also { entry = it } != null) {
                    if (entry!!.name == "photo.jpg") {
                        val source = NamedZipEntrySource(context, uri!!, "photo.jpg")
                        val tempFilePrefix = Integer.toHexString(uri.hashCode())
                        // The entry is copied to a temp file because decodeSampledBitmap opens its
                        // source three times (bounds, pixels, EXIF), which a single pass over the
                        // zip stream cannot provide.
                        val file = writeTempFile(source, tempFilePrefix)
                        val imageSource: ImageSource = FileSource(file)
                        bitmap = decodeSampledBitmap(imageSource, width, height)
                        // The temp file is removed as soon as decoding returns; deleteOnExit in
                        // writeTempFile covers the case where decoding throws first.
                        file.delete()
                        if (bitmap != null) break
                    }
                }
                true
            } catch (e: IOException) {
                e.printStackTrace()
                recycleBitmap()
                false
            } finally {
                CloseUtils.closeQuietly(inputStream)
            }
        }
        val path = uri!!.toString().replace("file://", "")
        var zipFile: ZipFile? = null
        return try {
            zipFile = ZipFile(path)
            val entries = zipFile.entries()
            while (entries.hasMoreElements()) {
                val entry = entries.nextElement()
                if (entry.name == "photo.jpg") {
                    bitmap = decodeZipEntry(zipFile, entry, width, height)
                    // Returns on the first photo.jpg entry that decodes; a null decode keeps
                    // scanning later entries.
                    if (bitmap != null) return true
                }
            }
            true
        } catch (e: IOException) {
            e.printStackTrace()
            recycleBitmap()
            false
        } finally {
            CloseUtils.closeQuietly(zipFile)
        }
    }

    private fun recycleBitmap() {
        bitmap?.recycle()
        bitmap = null
    }

    @Throws(IOException::class)
    private fun writeTempFile(source: NamedZipEntrySource, tempFilePrefix: String): File {
        val tempFile =
            File.createTempFile(tempFilePrefix, "_photo.tmp", context.cacheDir)
        if (tempFile.exists() && !tempFile.delete()) {
            throw IOException("Failed to delete temp file ${tempFile.absolutePath}")
        }
        val output = FileOutputStream(tempFile)
        val input = checkNotNull(source.openStream())
        FileUtils.copyStream(input, output)
        output.close()
        input.close()
        tempFile.deleteOnExit()
        return tempFile
    }

    /**
     * @param uri           Landscape archive URI, a content or file URI.
     * @param width         Requested thumbnail width.
     * @param height        Requested thumbnail height.
     * @param thumbnailPath Path of the thumbnail file; an existing file is returned as is.

     * @return The thumbnail file, or null if no photo could be decoded.
     */
    fun createArchiveThumbnail(
        uri: Uri,
        landscapeInfo: LandscapeInfo,
        width: Int,
        height: Int,
        thumbnailPath: String
    ): File? {
        this.width = width
        this.height = height
        this.uri = uri
        val outputFile = File(thumbnailPath)
        // Creates the thumbnail's parent directories; checkNotNull throws for a bare file name
        // that has no parent.
        checkNotNull(outputFile.parentFile).mkdirs()
        // An existing file is treated as a finished thumbnail, so repeated calls for the same path
        // skip all decoding.
        if (outputFile.exists()) {
            return outputFile
        } else {
            extractPhotoBitmap()
            val bitmap = bitmap ?: return null
            val view = landscapeInfo.manifest.defaultView
            var processedBitmap = bitmap
            // Rotation comes from the manifest's default view, e.g. 90 turns a 400x300 bitmap into
            // 300x400; the unrotated bitmap is recycled once the rotated copy exists.
            if (view.rotation != 0) {
                val matrix = Matrix()
                matrix.setRotate(view.rotation.toFloat())
                val photoBitmap =
                    Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, false)
                bitmap.recycle()
                processedBitmap = photoBitmap
            }
            try {
                val out = FileOutputStream(outputFile)
                processedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, out)
                out.flush()
                out.close()
            } catch (e: IOException) {
                Logger.warn("LandscapeThumbnailHelper", "doInBackground: saving thumbnail error: $e")
                e.printStackTrace()
            }
            recycleBitmap()
        }
        return outputFile
    }

    fun createPhotoThumbnail(
        photoUri: Uri,
        landscapeInfo: LandscapeInfo,
        width: Int,
        height: Int,
        thumbnailPath: String
    ): File? {
        this.width = width
        this.height = height
        val outputFile = File(thumbnailPath)
        checkNotNull(outputFile.parentFile).mkdirs()
        if (outputFile.exists()) {
            return outputFile
        }
        // Unlike the archive path, the photo is decoded straight from the URI, with no zip
        // handling and no use of the uri field.
        var bitmap = decodeSampledBitmap(UriSource(context, photoUri), width, height) ?: return null
        val view = landscapeInfo.manifest.defaultView
        if (view.rotation != 0) {
            val matrix = Matrix()
            matrix.setRotate(view.rotation.toFloat())
            val photoBitmap =
                Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, false)
            // If the rotated copy cannot be made, the source is recycled and null returned, the
            // same result as a failed decode.
            if (photoBitmap == null) {
                bitmap.recycle()
                return null
            }
            bitmap.recycle()
            bitmap = photoBitmap
        }
        try {
            Logger.info("AuthorLandscape", "creating thumbnail ${outputFile.absolutePath} ...")
            val out = FileOutputStream(outputFile)
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out)
            out.flush()
            out.close()
        } catch (e: IOException) {
            Logger.warn("LandscapeThumbnailHelper", "doInBackground: saving thumbnail error: $e")
            e.printStackTrace()
        }
        recycleBitmap()
        return outputFile
    }

    /**
     * Decodes streamProvider at a reduced size and returns a thumbnail sized from width and
     * height, or null if the pixels cannot be decoded. Out-of-memory and EXIF read failures
     * surface as IOException. The source is opened three times: for bounds, for pixels and for
     * EXIF orientation.
     */
    fun decodeSampledBitmap(
        streamProvider: ImageSource,
        width: Int,
        height: Int
    ): Bitmap? {
        var stream: InputStream? = streamProvider.openStream()
        checkNotNull(stream)

        // First decode with inJustDecodeBounds=true to check dimensions.
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        if (!stream.markSupported()) {
            stream = BufferedInputStream(stream)
        }
        stream.mark(1024 * 1024)
        BitmapFactory.decodeStream(stream, null, options)
        CloseUtils.closeQuietly(stream)

        // Calc inSampleSize based on the display size
        val metrics =
            DisplaySize.of(AppContext.get().getContext())

        val displayWidth = metrics[0]
        val displayHeight = metrics[1]
        val bitmapWidth = options.outWidth
        val bitmapHeight = options.outHeight

        // Calculate inSampleSize, decode bitmap
        val decodeOptions = BitmapFactory.Options().apply {
            // The sample size is the ratio of the image's longer side to the display's shorter
            // side, floored and raised to a power of two. E.g. a 4000x3000 photo on a 1080x2340
            // display gives floor(4000/1080) = 3, sample size 4, and a 1000x750 decode.
            inSampleSize =
                sampleSizeFor(
                    Math.round(
                        floor(
                            (max(bitmapWidth, bitmapHeight)
                                .toFloat() / min(displayWidth, displayHeight)).toDouble()
                        )
                    ).toInt()
                )
        }

        // read the bitmap again
        var bitmap: Bitmap? = null
        stream = streamProvider.openStream()
        try {
            bitmap = BitmapFactory.decodeStream(stream, null, decodeOptions)
            CloseUtils.closeQuietly(stream)
        } catch (oome: OutOfMemoryError) {
            bitmap?.recycle()
            throw IOException("Unable decode image")
        }
        bitmap ?: return null

        // check orientation
        stream = streamProvider.openStream()
        val orientation: Int
        orientation = try {
            ExifReader.readOrientation(checkNotNull(stream))
        } catch (e: RuntimeException) {
            CrashReporting.recordException(
                e
            )
            throw IOException("Error getting exif attributes", e)
        }
        var targetWidth = width
        var targetHeight = height
        // The crop is taken in the stored orientation, so for 90 or 270 degrees (odd multiples of
        // 90) width and height are swapped before the thumbnail goes to rotateBitmap2 with the
        // same orientation; 0 and 180 keep them as requested.
        if ((orientation / 90) % 2 != 0) {
            targetWidth = height
            targetHeight = width
        }
        // extractThumbnail scales and center-crops to fill the target box; the decoded bitmap is
        // recycled right after because only the thumbnail is kept.
        val thumb = ThumbnailUtils.extractThumbnail(bitmap, targetWidth, targetHeight)
        bitmap.recycle()
        Checks.assertTrue(!thumb.isRecycled, "thumb is recycled!")
        // A recycled thumbnail is logged and treated like a failed decode.
        if (thumb.isRecycled) {
            CrashReporting.logMessage("thumb is recycled!")
            return null
        }
        CloseUtils.closeQuietly(stream)
        return BitmapUtils.rotateBitmap2(thumb, orientation)
    }

    companion object {
        @Throws(IOException::class)
        private fun resetOrReopen(stream: InputStream, file: ZipFile, entry: ZipEntry): InputStream {
            var s = stream
            try {
                s.reset()
            } catch (e: IOException) {
                CloseUtils.closeQuietly(stream)
                s = file.getInputStream(entry)
            }
            return s
        }

        fun sampleSizeFor(n: Int): Int {
            // Rounds n up to the next power of two: 1 gives 1, 3 gives 4, 5 gives 8; zero or
            // negative gives 1.
            return if (n <= 0) 1 else 2.0.pow(ceil(ln(n.toDouble()) / ln(2.0))).toInt()
        }

        @Throws(IOException::class)
        fun decodeZipEntry(
            zipFile: ZipFile,
            zipEntry: ZipEntry,
            width: Int,
            height: Int
        ): Bitmap? {
            // Same two-pass decode as decodeSampledBitmap, but one entry stream is marked and
            // reused through resetOrReopen instead of reopening a source each time.
            var inputStream: InputStream = zipFile.getInputStream(zipEntry)
            val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            if (!inputStream.markSupported()) {
                inputStream = BufferedInputStream(inputStream)
            }
            inputStream.mark(1024 * 1024)
            BitmapFactory.decodeStream(inputStream, null, options)
            val displaySize = DisplaySize.of(AppContext.get().getContext())
            val displayWidth = displaySize[0]
            val displayHeight = displaySize[1]
            val bitmapWidth = options.outWidth
            val bitmapHeight = options.outHeight
            val decodeOptions = BitmapFactory.Options()
            val ratio = max(bitmapWidth, bitmapHeight).toFloat() / min(displayWidth, displayHeight)
            decodeOptions.inSampleSize = sampleSizeFor(Math.round(floor(ratio.toDouble())).toInt())
            val stream = resetOrReopen(inputStream, zipFile, zipEntry)
            val bitmap = try {
                BitmapFactory.decodeStream(stream, null, decodeOptions)
            } catch (e: OutOfMemoryError) {
                throw IOException("Unable decode image")
            }
            bitmap ?: return null
            // check orientation
            val stream1 = resetOrReopen(stream, zipFile, zipEntry)
            // EXIF errors here are not caught, so they propagate to the caller as thrown.
            val orientation = ExifReader.readOrientation(stream1)
            var targetWidth = width
            var targetHeight = height
            if ((orientation / 90) % 2 != 0) {
                targetWidth = height
                targetHeight = width
            }
            val thumb = ThumbnailUtils.extractThumbnail(bitmap, targetWidth, targetHeight)
            bitmap.recycle()
            Checks.assertTrue(!thumb.isRecycled, "thumb is recycled!")
            if (thumb.isRecycled) {
                CrashReporting.logMessage("thumb is recycled!")
                return null
            }
            // Rewinds or reopens once more only to close whatever stream is current.
            CloseUtils.closeQuietly(resetOrReopen(stream1, zipFile, zipEntry))
            return BitmapUtils.rotateBitmap2(thumb, orientation)
        }
    }
}
