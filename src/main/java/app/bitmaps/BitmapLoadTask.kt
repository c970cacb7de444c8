/*
 * Loads one bitmap, named by a path or a raw resource id, into a texture off the main thread, and
 * hands it to whoever listens for this task's finish. doStart runs on the main thread, registers
 * the task with BitmapManager and starts an inner coroutine task. That inner task opens a stream,
 * decodes it and can extract wallpaper colors. The result is posted back through threadController
 * to onLoadFinish. onLoadFinish releases the bitmap on cancel or error; otherwise it exposes the
 * bitmap in the bitmap field only while done() runs.
 */
package app.bitmaps

import android.app.WallpaperColors
import android.content.Context
import android.content.res.AssetManager
import android.graphics.BitmapFactory
import android.os.Build
import app.core.ActivityProvider
import app.core.Clock
import app.core.DebugFlags
import app.core.Log2
import bitmap.RsBitmap as Bitmap2
import graphics.PaletteExtractor
import i18n.Strings
import rs.lib.android.bitmap.TextureUtil
import rs.lib.mp.RsError
import rs.lib.mp.pixi.BitmapTextureFactory
import rs.lib.mp.task.CoroutineTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import app.telemetry.Analytics
import app.telemetry.CrashReporting
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.util.HashMap
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

class BitmapLoadTask : Task2 {
    companion object {
        /**
         * Global switch. When it is true and the task has a path, the raw bytes go to
         * BitmapTextureFactory.decodeBitmap. Otherwise BitmapFactory decodes the stream and
         * TextureUtil builds the texture.
         */
        @JvmField
        var preferNativeDecoder = true
    }

    private var context: Context? = null
    /**
     * A value of -1 means no resource; cacheKey and openStream use it to choose between the
     * resource and the path.
     */
    private var resourceId = -1
    private var path: String? = null

    /**
     * Set in onLoadFinish and cleared right after done(), so finish listeners must read it
     * synchronously while the finish event is dispatched.
     */
    var bitmap: Bitmap2? = null
        private set

    /**
     * Colors are extracted only on API 27 (O_MR1) and above, and only when decoding produced no
     * error.
     */
    var extractColors = false
    var colors: WallpaperColors? = null

    /**
     * Background color passed to [TextureUtil] when the texture is created
     */
    var color = 0xffffff

    constructor(context: Context?, path: String) : super() {
        this.context = context
        this.path = path
        name = path
    }

    constructor(context: Context?, resourceId: Int) : super() {
        this.context = context
        this.resourceId = resourceId
        name = "resource=$resourceId"
    }

    /**
     * Does the blocking I/O and decoding on the background dispatcher. It reads the outer task's
     * context, resourceId, color and cacheKey, and its own path parameter shadows the outer path.
     */
    private inner class StreamDecodeTask (
            private val assets: AssetManager,
            val path: String?
    ) : CoroutineTask(Clock.backgroundDispatcher())
    {
        private var decodedBitmap: Bitmap2? = null

        private fun openStream(): InputStream? {
            try {
                val context = context
                if (path != null) {
                    // A path counts as an asset unless it has a scheme or is absolute: "sky/a.jpg"
                    // is an asset and "/sdcard/a.jpg" is a file.
                    var isAsset = !(path.contains("://") || path.startsWith("/"))
                    var path = path
                    if (!isAsset && path.startsWith("assets://")) {
                        isAsset = true
                        path = path.substring(9)
                    }
                    if (isAsset) {
                        // "archive:entry" addresses an entry inside a zip archive
                        val tokens = path.split(":")
                        // Only exactly two tokens select the archive case; a path with no colon,
                        // or with more than one, is opened as a plain asset.
                        if (tokens.size == 2) {
                            // The archive is looked up among the assets first, and read from the
                            // file system if that fails.
                            val stream = try {
                                assets.open(tokens[0])
                            }
                            catch (e: IOException) {
                                // File (not asset)
                                FileInputStream(tokens[0])
                            }
                            val zipStream = ZipInputStream(stream)
                            var ze: ZipEntry?
                            while (true) {
                                ze = zipStream.nextEntry
                                if (ze == null) break
                                if (ze.name == tokens[1])
                                return zipStream
                            }
                            // With no matching entry, the archive is closed and null is returned,
                            // which doRun reports as not found.
                            zipStream.close()
                            return null
                        }
                        return assets.open(path)
                    }
                    else return FileInputStream(path)
                }
                else if (context != null && resourceId != -1) return context.resources.openRawResource(resourceId)
            } catch (e: IOException) {
            }

            // Any IOException while opening, including a missing file, ends up here as null. A
            // resource is opened only when path is null and a context is present.
            return null
        }

        @Throws(RsError::class)
        private fun decodeBitmap(stream: InputStream): Bitmap2? {
            try {
                // decodeStream returns null when the data cannot be decoded. The file check then
                // tells a missing file apart from an undecodable one, and both become an RsError.
                val bitmap = BitmapFactory.decodeStream(stream) ?: run {
                    if (!File(checkNotNull(path)).exists()) {
                        val message = Strings.translate("Landscape load error")
                        val details = "Bitmap file missing, myPath=$path"
                        throw RsError("error", message, details)
                    }

                    Log2.error("BitmapLoadTask.loadJava(), bitmap is null, but file exists", "myPath=$path")
                    throw RsError("error", Strings.translate("Landscape load error"), "Bitmap is null, but file exists")
                }

                // The texture uses the outer task's cache key and background color; after that the
                // intermediate Android bitmap is recycled.
                val result = TextureUtil.createTexture(bitmap, cacheKey, color)
                bitmap.recycle()
                return result
            } catch (e: IOException) {
                Log2.warn("bitmap not found, path: \"$path\"")
                return null
            }
        }

        override fun doRun() {
            val stream = openStream()
            if (stream == null) {
                Log2.warn("bitmap not found, path: \"$path\"")
                // Returns before the post at the end of doRun, so onLoadFinish is not reached when
                // no stream could be opened.
                errorFinish(RsError("fileNotFound", "Bitmap not found"))
                return
            }

            var error: RsError? = null
            if (preferNativeDecoder && path != null) {
                try {
                    // The whole stream is read into memory before decoding, and an
                    // OutOfMemoryError is handled on its own.
                    decodedBitmap = BitmapTextureFactory.decodeBitmap(stream.readBytes())
                }
                catch (e: OutOfMemoryError) {
                    val message = "Out of memory bitmap load"
                    CrashReporting.setStringKey("path", path)
                    CrashReporting.setStringKey("e", e.message)
                    CrashReporting.recordException(OutOfMemoryError("Bitmap load"))
                    error = RsError("outOfMemory", message)
                    error.internalDetails = e.message

                    val parameters = HashMap<String, String?>()
                    parameters["path"] = path
                    Analytics.logEvent("bitmap_load_error_oom", parameters)
                }
                catch (e: Exception) {
                    // When DebugFlags.enabled is set, the original exception is also reported,
                    // posted to the main thread. The generic IllegalStateException below is
                    // recorded in every case.
                    if (DebugFlags.enabled) {
                        Clock.mainThreadController().post {
                            CrashReporting.setStringKey("path", path)
                            CrashReporting.recordException(e)
                        }
                    }
                    error = RsError("error", "Bitmap load error")
                    error.internalDetails = e.message
                    CrashReporting.setStringKey("path", path)
                    CrashReporting.recordException(IllegalStateException("Bitmap load error"))

                    val parameters = HashMap<String, String?>()
                    parameters["path"] = path
                    Analytics.logEvent("bitmap_load_error", parameters)
                }
            }
            else {
                try {
                    decodedBitmap = decodeBitmap(stream)
                    // decodeBitmap returns null only after an IOException, and that case becomes
                    // "Unknown error".
                    error = if (decodedBitmap != null) null else RsError("error", "Unknown error")
                }
                catch (e: OutOfMemoryError) {
                    Log2.error("BitmapLoadTask.OutOfMemory", """
     myPath=$path, e...
     ${Log2.formatThrowable(e)}
     """.trimIndent())
                    error = RsError("outOfMemory", "Out of memory")
                }
                catch (e: RsError) {
                    // An RsError from decodeBitmap, such as the one for a missing file, is passed
                    // on unchanged.
                    error = e
                }
                catch (e: Error) {
                    error = RsError("error", Strings.translate("Error"), e.message)
                }
            }

            try { stream.close() } catch (e: IOException) {}

            var colors: WallpaperColors? = null
            if (error == null && extractColors) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                    val start = Clock.timeMillis()
                    // Needs a decoded bitmap. PaletteExtractor converts it into a temporary
                    // bitmap, which is recycled once the colors are taken.
                    val bitmap = checkNotNull(PaletteExtractor.toBitmap(checkNotNull(decodedBitmap)))
                    colors = WallpaperColors.fromBitmap(bitmap)
                    bitmap.recycle()
                    Log2.info("wallpaperColors extracted ms=${Clock.timeMillis() - start}, thread=${Thread.currentThread()}")
                }
            }

            // Colors are copied to the outer task under the same API check, so they stay null
            // below API 27.
            threadController.post {
                if (extractColors && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1)
                    this@BitmapLoadTask.colors = colors
                onLoadFinish(decodedBitmap, error)
            }
        }
    }

    private fun onLoadFinish(bitmap: Bitmap2?, error: RsError?) {
        if (BitmapManager.isDebugEnabled) Log2.info("BitmapLoadTask.onLoadFinish(), key=$cacheKey, cancelled=$isCancelled")

        if (isCancelled) {
            if (bitmap != null) {
                bitmap.release()
                // Estimates size at 4 bytes per pixel with integer division: 2048x1024 gives
                // 8388608 bytes, logged as 8 MB.
                if (BitmapManager.isDebugEnabled) Log2.info("bitmap released ${bitmap.width}x${bitmap.height}, ${bitmap.width * bitmap.height * 4 / 1000 / 1000} MB, path=$path")
            }
            this@BitmapLoadTask.bitmap = null
            // Neither done() nor errorFinish() is called on this branch, so BitmapManager is
            // notified directly.
            BitmapManager.onLoadTaskFinish(this)
            return
        }
        this@BitmapLoadTask.bitmap = bitmap

        if (error != null) {
            bitmap?.release()
            this@BitmapLoadTask.bitmap = null
            errorFinish(error)
            return
        }

        // Covers a decode that produced neither a bitmap nor an error; it is reported and turned
        // into an error finish.
        if (bitmap == null) {
            CrashReporting.setStringKey("myPath", path)
            CrashReporting.recordException(IllegalStateException("bitmap is null with no error"))
            errorFinish(RsError("error", "bitmap is null, but no error"))
            return
        }

        // Listeners read bitmap during done(). The field is cleared afterwards, so this task keeps
        // no reference to the bitmap.
        done()
        this@BitmapLoadTask.bitmap = null
    }

    override fun doFinish(e: TaskEvent) {
        // Runs after done() or errorFinish(), so BitmapManager learns that this task has finished.
        super.doFinish(e)
        BitmapManager.onLoadTaskFinish(this)
    }

    override fun doStart() {
        // Must run on the main thread, and the task is registered with BitmapManager before
        // decoding starts.
        Clock.mainThreadController().checkThread()

        if (BitmapManager.isDebugEnabled) Log2.info("BitmapLoadTask.doStart(), key=$cacheKey")
        BitmapManager.onLoadTaskStart(this)

        // Assets come from ActivityProvider's context, not from the context passed to the
        // constructor.
        val assets = ActivityProvider.getContext().assets
        val path = this.path
        StreamDecodeTask(assets, path).start()
    }

    /**
     * A resource id takes precedence over the path; with neither set, checkNotNull throws
     * IllegalStateException.
     */
    val cacheKey: String
        get() = if (resourceId != -1) BitmapManager.resourceKey(resourceId) else checkNotNull(path)
}
