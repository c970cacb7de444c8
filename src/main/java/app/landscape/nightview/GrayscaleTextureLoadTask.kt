/*
 * Loads one landscape photo, decodes it at a reduced size and hands the result to a texture.
 * doInit or doRetry calls startLoad, which adds and starts a child NoOpTask and runs loadPhoto in
 * a coroutine. loadPhoto reads the bytes through PhotoFileHelper, takes a starting sample size
 * from PhotoSizeCalculator and decodes, doubling the size when an error escapes decodePhoto.
 * Results go back through threadController.post, where finishLoad completes the child task or
 * reportError finishes the task with an error, and doFinish moves the kept bitmap copy into the
 * texture.
 */
package app.landscape.nightview

import app.telemetry.CrashReporting
import app.core.DebugFlags
import i18n.Strings
import rs.lib.mp.RsError
import rs.lib.mp.pixi.BitmapTaskBase
import rs.lib.mp.pixi.Texture
import rs.lib.mp.task.NoOpTask
import rs.lib.mp.task.TaskEvent
import bitmap.RsBitmap as Bitmap2
import yo.lib.mp.model.landscape.LandscapeInfo

class GrayscaleTextureLoadTask(private val bitmapTexture: Texture, private val landscapeInfo: LandscapeInfo, private val fileName: String) : BitmapTaskBase() {
    private val loadTask = NoOpTask()
    private var sampleSize = 0
    private var photoHelper: PhotoFileHelper? = null
    private var bitmap: Bitmap2? = null
    private var decodedBitmap: Bitmap2? = null
    private var sampleSizeHint = 0

    init {
        texture = bitmapTexture
        name = "LandscapeGrayscaleTextureLoadTask, url=${landscapeInfo.id}/$fileName"
        loadTask.name = "manual for $name"
        bitmapTexture.name = name
        userCanRetryAfterError = true
    }

    override fun doInit() {
        if (threadController.isDisposed()) {
            CrashReporting.recordException(IllegalStateException("Running GrayscaleTextureLoadTask doesn't make sense if glThreadController disposed"))
            cancel()
            return
        }

        startLoad()
    }

    override fun doRetry(after: Boolean) {
        startLoad()
    }

    private fun startLoad() {
        add(loadTask)
        loadTask.start()
        startNewCoroutineTask { loadPhoto() }
    }

    private fun loadPhoto() {
        val landscapeId = landscapeInfo.id ?: throw IllegalStateException("Required value was null.")
        try {
            photoHelper = PhotoFileHelper(landscapeInfo)
        } catch (e: RsError) {
            reportError(e.message)
            return
        }

        val helper = photoHelper!!
        if (!helper.exists2(fileName)) {
            reportError("File not found, name=$fileName")
            return
        }

        val photoBytes = helper.readBytes(fileName) ?: run {
            reportError("Error reading photo, name=$fileName")
            return
        }

        // Example: a photo 4000 wide gives floor(4000 / 1920) = 2 before the power-of-two step and
        // the cap of 16.
        sampleSize = PhotoSizeCalculator.getSampleSize(photoBytes)

        // The sample size is doubled after every failed decode attempt
        while (sampleSize <= 16) {
            // Only an RsError escaping decodePhoto reaches the doubling below; e.g. failures at 4,
            // 8 and 16 leave sampleSize at 32, which ends the loop and hits the error after it.
            try {
                var decoded = decodePhoto(photoBytes)
                decodedBitmap = decoded

                // decodePhoto returns null after handling an out-of-memory error itself, so this
                // path reports a load error instead of trying a larger sample size.
                if (decoded == null) {
                    CrashReporting.apply {
                        setStringKey("landscapeId", landscapeId)
                        setStringKey("fileName", fileName)
                        recordException(IllegalStateException("Can't load landscape image"))
                    }
                    reportError("Can't load landscape")
                    return
                }

                // A released bitmap is only recorded for crash reports; this path neither reports
                // an error nor finishes the load.
                if (decoded.isReleased()) {
                    CrashReporting.apply {
                        setStringKey("landscapeId", landscapeId)
                        setBoolKey("cancelled", isCancelled)
                        setBoolKey("disposed", isDisposed)
                        recordException(IllegalStateException("Bitmap recycled"))
                    }
                    return
                }

                // The copy survives the finally block, which releases the decoded bitmap on every
                // pass.
                bitmap = decoded.copy()
                break
            } catch (e: RsError) {
                // Out-of-memory errors are not reported and fall through to the doubled sample
                // size.
                if (e.errorId != "outOfMemory") {
                    reportError(e.message)
                }
            } finally {
                releaseDecodedBitmap()
            }

            sampleSize *= 2
        }

        if (sampleSize > 16) {
            reportError("Sample size greater than 16")
            return
        }

        finishLoad()
    }

    private fun reportError(message: String?) {
        // Runs on the controller's thread; DebugFlags.loadCount is decremented only on the path
        // that finishes the task with an error.
        threadController.post {
            if (isCancelled || error != null) {
                releaseBitmap()
                releaseDecodedBitmap()
                return@post
            }

            DebugFlags.loadCount--
            errorFinish(RsError("error", Strings.translate("Landscape load error"), message))
        }
    }

    private fun finishLoad() {
        // With a disposed controller nothing is posted, so loadTask is not completed and the
        // bitmap stays held.
        if (threadController.isDisposed()) {
            return
        }

        threadController.post {
            if (isCancelled || error != null) {
                releaseBitmap()
                releaseDecodedBitmap()
            } else {
                DebugFlags.loadCount--
                loadTask.done()
            }
        }
    }

    @Throws(RsError::class)
    private fun decodePhoto(photoByteArray: ByteArray): Bitmap2? {
        var decoded: Bitmap2? = null
        try {
            decoded = Bitmap2()
            decoded.loadFromBytes(photoByteArray, 1)
            // Example: a 4000 x 3000 photo with sampleSize 2 becomes 2000 x 1500; integer division
            // drops any remainder.
            decoded.resize(decoded.width / sampleSize, decoded.height / sampleSize, 0)
            return decoded
        } catch (e: RsError) {
            // Errors other than out-of-memory, or any error thrown before the bitmap object
            // exists, are rethrown to loadPhoto's catch.
            if (decoded == null || e.errorId != "outOfMemory") {
                throw e
            }

            decoded.release()
            CrashReporting.setStringKey("landscapeId", landscapeInfo.id)
            CrashReporting.recordException(e)
            return null
        } finally {
            photoHelper?.close()
        }
    }

    private fun releaseDecodedBitmap() {
        val bitmap = decodedBitmap
        if (bitmap != null) {
            bitmap.release()
        }
        decodedBitmap = null
    }

    private fun releaseBitmap() {
        val bitmap = bitmap
        if (bitmap != null) {
            bitmap.release()
        }
        this.bitmap = null
    }

    fun setSampleSizeHint(sampleSizeHint: Int) {
        this.sampleSizeHint = sampleSizeHint
    }

    override fun doFinish(event: TaskEvent) {
        super.doFinish(event)
        if (bitmap == null || isCancelled || error != null) {
            return
        }

        bitmapTexture.setBitmap(checkNotNull(bitmap))
        requireTexture().wrapMode = sampleSize
        // Clearing the field means releaseBitmap can no longer release the bitmap now held by the
        // texture.
        bitmap = null
    }

    class TaskFactory(
        private val texture: Texture,
        private val landscapeInfo: LandscapeInfo,
        private val fileName: String
    ) : BitmapTaskBase.TaskFactory() {
        private var sampleSizeHint = 0

        /**
         * Each call builds a fresh task for the same texture, landscape and file, carrying the
         * current hint.
         */
        override fun create(): BitmapTaskBase {
            val task = GrayscaleTextureLoadTask(texture, landscapeInfo, fileName)
            task.setSampleSizeHint(sampleSizeHint)
            return task
        }

        fun setSampleSizeHint(sampleSizeHint: Int) {
            this.sampleSizeHint = sampleSizeHint
        }
    }
}
