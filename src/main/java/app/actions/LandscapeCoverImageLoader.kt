/*
 * Loads a landscape's cover photo as a Bitmap and hands it to listeners through bitmapSignal,
 * while isLoading reports progress. loadPhoto picks a path by landscape id: remote ids download
 * photo.jpg through a LandscapeServer task and then load the local copy with Picasso. Native ids
 * load a server cover URI with Picasso, resized to the screen. Other ids are decoded on the IO
 * dispatcher from a content-provider directory or zip, a plain directory, or a .yla zip, then
 * rotated. Work runs in a Main-dispatcher scope, at most one download is tracked in activeTask,
 * and dispose tears down the signals, the task and the scope.
 */
package app.actions

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import app.android.CloseUtils
import app.bitmaps.BitmapUtils
import v4.AppContext
import app.coroutines.AppCoroutineContext
import app.documents.ContentDocumentHelper
import util.DisplaySize
import app.graphics.ExifReader
import app.imagesource.FileSource
import app.imagesource.ImageSource
import app.imagesource.InputStreamHelper
import app.imagesource.NamedZipEntrySource
import app.imagesource.UriSource
import app.pritavan.LandscapeItem
import app.core.Log2
import rs.lib.mp.event.ObservableValue
import app.thumbnail.LandscapeThumbnailHelper
import com.squareup.picasso.Picasso
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.createListener
import rs.lib.mp.file.DownloadParams
import rs.lib.mp.file.FileUtils
import ui.promo.getBitmap
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.NativeLandscapeIds
import java.io.BufferedInputStream
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

class LandscapeCoverImageLoader {
    /**
     * Set to true at the start of each loadPhoto call; reset to false before dispatch on the
     * native and author paths, and when the download finishes on the remote path.
     */
    @JvmField
    val isLoading = ObservableValue(false)
    /**
     * Dispatched with the decoded Bitmap, or with null when decoding or the download fails.
     */
    @JvmField
    val bitmapSignal = EventDispatcher()

    private val context = AppContext.instance.context

    /**
     * Results are dispatched on the main thread; only the decoding and Picasso calls switch to
     * Dispatchers.IO.
     */
    private val scope = CoroutineScope(AppCoroutineContext + Dispatchers.Main)
    /**
     * Non-null only while a remote download is running; the finish listener and dispose both set
     * it back to null.
     */
    private var activeTask: DownloadParams? = null

    /**
     * Listeners are cleared before the task is cancelled, so no finish callback can reach
     * bitmapSignal or isLoading after disposal.
     */
    fun dispose() {
        bitmapSignal.clear()
        activeTask?.let {
            it.onFinishSignal.clear()
            it.cancel()
            activeTask = null
        }
        scope.cancel()
        isLoading.dispose()
    }

    fun loadPhoto(item: LandscapeItem) {
        Log2.debug(TAG, "loadPhoto: ${item.landscapeId}")
        isLoading.set(true)
        if (LandscapeInfo.isRemote(item.landscapeId)) {
            downloadAndLoadPhoto(item)
            return
        }
        if (LandscapeInfo.isNative(item.landscapeId)) {
            val displayMetrics = context.resources.displayMetrics
            scope.launch {
                val coverUri = getCoverUri(item)
                val bitmap = withContext(Dispatchers.IO) {
                    val builder = Picasso.get().load(Uri.parse(coverUri))
                    // Picasso keeps the aspect ratio for a dimension passed as 0. A 1080x2340
                    // portrait screen gives resize(0, 2340), and a landscape screen fixes the
                    // width instead.
                    if (displayMetrics.heightPixels > displayMetrics.widthPixels) {
                        builder.resize(0, displayMetrics.heightPixels)
                    } else {
                        builder.resize(displayMetrics.widthPixels, 0)
                    }
                    builder.getBitmap()
                }
                isLoading.set(false)
                bitmapSignal.dispatch(bitmap)
            }
            return
        }
        val info = item.info
        if (info == null) {
            return
        }
        // Decode off the main thread.
        scope.launch {
            val bitmap = withContext(Dispatchers.IO) {
                loadFromAuthorLandscape(item)
            }
            isLoading.set(false)
            bitmapSignal.dispatch(bitmap)
        }
    }

    private fun downloadAndLoadPhoto(item: LandscapeItem) {
        // Starting a second remote load while a download is still active throws
        // IllegalStateException.
        check(activeTask == null)
        val task = LandscapeServer.createFileDownloadTask(item.landscapeId, "photo.jpg")
        task.onFinishSignal.on(createListener {
            isLoading.set(false)
            activeTask = null
            if (task.isSuccess) {
                // A successful task must carry a local URL, which is then loaded with Picasso.
                val localUrl = checkNotNull(task.localUrl)
                startRemoteLoad(localUrl)
            } else {
                bitmapSignal.dispatch(null)
            }
        })
        task.start()
        // activeTask is assigned after start.
        activeTask = task
    }

    private fun loadFromAuthorLandscape(item: LandscapeItem): Bitmap? {
        Log2.debug(TAG, "loadFromAuthorLandscape")
        val bitmap = decodeLandscapePhoto(item.landscapeId) ?: return null
        val info = item.info
        // Rotation comes from the manifest's default view, in degrees, and is 0 when any part of
        // that chain is missing.
        val rotation = (info?.manifest?.defaultView?.rotation ?: 0)
        if (rotation != 0) {
            val matrix = Matrix()
            matrix.setRotate(rotation.toFloat())
            // The original is recycled once the rotated copy exists, so only one full-size bitmap
            // is returned.
            val rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, false)
            bitmap.recycle()
            return rotatedBitmap
        } else {
            return bitmap
        }
    }

    private fun startRemoteLoad(url: String) {
        scope.launch {
            val bitmap = withContext(Dispatchers.IO) {
                Picasso.get().load(url).getBitmap()
            }
            bitmapSignal.dispatch(bitmap)
        }
    }

    private fun decodeLandscapePhoto(uri: String): Bitmap? {
        if (uri.startsWith("content://")) {
            val document = DocumentFile.fromSingleUri(context, Uri.parse(uri))
            val contentUri = Uri.parse(uri)
            if (document != null && document.isDirectory()) {
                val localDocument = ContentDocumentHelper.find(uri) ?: return null
                val photoChildDocument = ContentDocumentHelper.child(localDocument, "photo.jpg") ?: return null
                return decodeFromStreamProvider(UriSource(context, photoChildDocument.uri))
            }
            val inputStream = InputStreamHelper.openStreamOrNull(context, contentUri) ?: return null
            val zipInputStream = ZipInputStream(inputStream)
            // The photo.jpg entry is read through NamedZipEntrySource, which opens the URI itself.
            val result = decodeFromStreamProvider(NamedZipEntrySource(context, contentUri, "photo.jpg"))
            zipInputStream.close()
            return result
        }
        val path = uri.replace("file://", "")
        if (!File(path).exists()) {
            return null
        }
        // Paths not ending in .yla are treated as directories that contain photo.jpg.
        if (!uri.endsWith(".yla")) {
            val photoFile = File("$path/photo.jpg")
            return decodeFromStreamProvider(FileSource(photoFile))
        }
        val zipFile = ZipFile(path)
        val zipEntry = zipFile.getEntry("photo.jpg")
        // A .yla archive without a photo.jpg entry yields null, and the zip is closed on that path
        // too.
        if (zipEntry == null) {
            zipFile.close()
            return null
        }
        val result = decodeZipEntry(zipFile, zipEntry)
        zipFile.close()
        return result
    }

    /**
     * Rewinds [stream] so it can be read again. If reset() fails, the stream is closed
     * and a fresh stream is opened for the same zip entry.
     */
    private fun resetOrReopenStream(
        stream: InputStream,
        zipFile: ZipFile,
        zipEntry: ZipEntry
    ): InputStream {
        // reset() only succeeds if the mark is still valid. Otherwise the old stream is closed and
        // the entry is read from its start again.
        return try {
            stream.reset()
            stream
        } catch (e: IOException) {
            CloseUtils.closeQuietly(stream)
            zipFile.getInputStream(zipEntry)
        }
    }

    fun decodeZipEntry(zipFile: ZipFile, zipEntry: ZipEntry): Bitmap? {
        var stream: InputStream = zipFile.getInputStream(zipEntry)
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        // Wrap so that the stream supports mark()/reset() for the following reads.
        if (!stream.markSupported()) {
            stream = BufferedInputStream(stream)
        }
        // With a 1 MiB mark limit, the bounds pass can be rewound only if it read less than that.
        // Larger reads fall back to reopening the entry.
        stream.mark(1_048_576)
        BitmapFactory.decodeStream(stream, null, options)

        val displaySize = DisplaySize.getSize(AppContext.instance.context)
        val screenWidth = displaySize[0]
        val screenHeight = displaySize[1]
        val sourceWidth = options.outWidth
        val sourceHeight = options.outHeight
        val options2 = BitmapFactory.Options()
        // The factor is the source's longer side over the screen's shorter side. For example, a
        // 4000x3000 photo on a 1080x2340 screen gives floor(4000 / 1080) = 3, which sampleSizeFor
        // turns into inSampleSize.
        options2.inSampleSize = LandscapeThumbnailHelper.sampleSizeFor(
            floor(max(sourceWidth, sourceHeight).toDouble() / min(screenWidth, screenHeight))
                .roundToInt()
        )
        val streamAtStart = resetOrReopenStream(stream, zipFile, zipEntry)
        val bitmap: Bitmap? = try {
            BitmapFactory.decodeStream(streamAtStart, null, options2)
        } catch (e: OutOfMemoryError) {
            throw IOException("Unable decode image")
        }
        if (bitmap == null) {
            return null
        }
        // A third read of the entry gets the EXIF orientation, which rotateBitmap2 applies to the
        // decoded bitmap.
        val exifStream = resetOrReopenStream(streamAtStart, zipFile, zipEntry)
        val orientation = ExifReader.getRotation(exifStream)
        CloseUtils.closeQuietly(exifStream)
        return BitmapUtils.rotateBitmap2(bitmap, orientation)
    }

    /**
     * Uses the same bounds, sample-size, decode and EXIF steps as decodeZipEntry, but works on an
     * in-memory copy, so no stream needs rewinding.
     */
    fun decodeFromStreamProvider(streamProvider: ImageSource): Bitmap? {
        // The data is read into memory so that it can be decoded more than once.
        val inputStream = streamProvider.openStream() ?: error("Required value was null.")
        val data = FileUtils.readBytes(inputStream)

        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeByteArray(data, 0, data.size, options)

        val displaySize = DisplaySize.getSize(AppContext.instance.context)
        val screenWidth = displaySize[0]
        val screenHeight = displaySize[1]
        val sourceWidth = options.outWidth
        val sourceHeight = options.outHeight
        val options2 = BitmapFactory.Options()
        options2.inSampleSize = LandscapeThumbnailHelper.sampleSizeFor(
            floor(max(sourceWidth, sourceHeight).toDouble() / min(screenWidth, screenHeight))
                .roundToInt()
        )
        val bitmap: Bitmap? = try {
            BitmapFactory.decodeByteArray(data, 0, data.size, options2)
        } catch (e: OutOfMemoryError) {
            throw IOException("Unable decode image")
        }
        if (bitmap == null) {
            return null
        }
        // The EXIF read reuses the same bytes, so the source is opened only once.
        val exifStream = ByteArrayInputStream(data)
        val orientation = ExifReader.getRotation(exifStream)
        return BitmapUtils.rotateBitmap2(bitmap, orientation)
    }

    companion object {
        private const val TAG = "LandscapeCoverImageLoader"

        /**
         * Maps the full native landscape id to its short id and builds the server cover URI for
         * it.
         */
        fun getCoverUri(item: LandscapeItem): String {
            val shortId = NativeLandscapeIds.findShortId(item.landscapeId)
            return LandscapeServer.createNativeLandscapeCoverDownloadUri(shortId)
        }
    }
}
