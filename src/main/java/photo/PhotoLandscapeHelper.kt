/*
 * Loads photos and landscape images into PhotoData for editing, picking a decode sample size from
 * the screen, mask or override size and from a trial memory allocation; it also builds the
 * camera/gallery chooser and reads its result. loadPhotoOrLandscape picks one of three sources: a
 * picked URI (PNGs also yield a mask and a horizon level from their transparency), an existing
 * landscape's photo, or a landscape's mask.png and photo.jpg opened through openSource from a
 * folder, document tree or zip. Every path ends in readPhoto, which reads all bytes, works out
 * rotation from the media store and EXIF, and decodes a rotated, sampled bitmap.
 * createCameraIntent must run before handleActivityResult for camera results, as it sets the
 * capture URI that the result then carries.
 */
package photo

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.net.Uri
import android.os.Environment
import android.os.Parcelable
import android.provider.MediaStore
import android.text.TextUtils
import androidx.documentfile.provider.DocumentFile
import app.core.ActivityProvider
import app.core.DebugFlags
import i18n.Strings
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.Locale
import java.util.UUID
import java.util.zip.ZipInputStream
import app.log2.AppLogger
import okhttp3.internal.closeQuietly
import pick.PickResult
import app.telemetry.CrashReporting
import rs.lib.mp.file.FileUtils
import rs.lib.mp.file.StoragePaths
import rs.lib.mp.pixi.Point2
import app.imagesource.FileSource
import app.imagesource.ImageSource
import app.imagesource.UriSource
import app.imagesource.NamedZipEntrySource
import app.image.Checks
import util.DisplaySize
import app.graphics.ExifReader
import app.android.CloseUtils
import app.android.DeviceUtils
import yo.lib.mp.model.Disk
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.storage.UrlContent
import yo.valdero.mp.core.NotEnoughMemoryException

/**
 * Holds per-instance settings (memory factor and size override) and the last camera target URI;
 * one instance serves both the pick flow and the loading flow.
 */
class PhotoLandscapeHelper(private val myContext: Context) {
    /**
     * When non-null, readPhoto targets exactly this size (x by y) instead of the screen size, and
     * a failed memory check throws instead of sampling down further.
     */
    private var sizeOverride: Point2? = null
    /**
     * Multiplier on the raw 4-byte-per-pixel size in estimateMemoryMb; changed through
     * setMemoryFactor.
     */
    private var memoryFactor = 7
    /**
     * Set by createCameraIntent and copied into the PickResult by applyCaptureResult, so a camera
     * result only carries a URI if the chooser was built by this same instance.
     */
    private var pendingCaptureUri: Uri? = null

    /**
     * Decodes a full-size bitmap from the source. A null decode becomes an IOException, and the
     * stream is closed whether or not decoding succeeds.
     */
    private fun decodeStream(imageSource: ImageSource): Bitmap {
        var inputStream: InputStream? = null
        val bitmap: Bitmap
        try {
            inputStream = imageSource.openStream()
            bitmap = BitmapFactory.decodeStream(inputStream)
                ?: throw IOException("Problem decoding stream from $imageSource")
        } finally {
            if (inputStream != null) {
                CloseUtils.closeQuietly(inputStream)
            }
        }
        return bitmap
    }

    /**
     * Adds the media store orientation of the source URI to the extra rotation, wrapped to one
     * turn: 270 plus 180 gives 90.
     */
    private fun computeRotation(photoData: PhotoData, extraRotation: Int): Int {
        return (readExifOrientation(photoData.sourceUri) + extraRotation) % 360
    }

    /**
     * Integer megabytes for a 4-byte-per-pixel bitmap times memoryFactor: 4000 by 3000 with factor
     * 7 is 336,000,000 bytes, which gives 320.
     */
    private fun estimateMemoryMb(width: Int, height: Int): Int {
        return (width * height * 4) * this.memoryFactor / 1024 / 1024
    }

    private fun getStorageDir(): File {
        return File(Environment.getExternalStorageDirectory(), Disk.getStoragePath())
    }

    /**
     * True when available memory covers the request plus a 20% margin rounded up: a request of 100
     * Mb needs at least 120 Mb available.
     */
    private fun hasEnoughMemory(factor: Long): Boolean {
        return Math.round(DeviceUtils.getAvailableMemoryMb().toDouble()) >= Math.round(Math.ceil((factor * 0.2f).toDouble())) + factor
    }

    /**
     * A missing intent counts as a camera result, as does one whose action is image capture.
     */
    private fun isCaptureResult(result: Intent?): Boolean {
        return result == null || "android.media.action.IMAGE_CAPTURE" == result.action
    }

    /**
     * Treats the source as PNG if the resolver's MIME type mentions png, or else if the last path
     * segment ends in .png, case-insensitively.
     */
    private fun isPngSource(photoData: PhotoData): Boolean {
        val uri = checkNotNull(photoData.sourceUri)
        val type = myContext.contentResolver.getType(uri)
        if (type != null && type.lowercase(Locale.getDefault()).contains("png")) {
            return true
        }
        if (photoData.sourceUri == null) {
            return false
        }

        val lastPathSegment = uri.lastPathSegment
        if (lastPathSegment == null) {
            return false
        }
        return lastPathSegment.lowercase(Locale.getDefault()).endsWith(".png")
    }

    /**
     * Decodes a PNG source and derives from its transparent pixels a mask bitmap of the same size
     * plus the horizon level.
     */
    private fun loadDataFromPngSource(photoData: PhotoData) {
        var originalBitmap: Bitmap? = null
        try {
            AppLogger.logInfo("PhotoLandscapeHelper", "loadDataFromPngSource: reading image ...")
            val uri = checkNotNull(photoData.sourceUri)
            originalBitmap = readPhoto(photoData, UriSource(myContext, uri), 0)
            photoData.photo = originalBitmap
            AppLogger.logInfo("PhotoLandscapeHelper", "loadDataFromPngSource: generating mask and horizon level detection")
            // The copy only supplies a mutable bitmap of matching size and config; all of its
            // pixels are overwritten from maskPixels below.
            val maskBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true)
            val pixels = IntArray(originalBitmap.height * originalBitmap.width)
            val maskPixels = IntArray(pixels.size)
            originalBitmap.getPixels(pixels, 0, originalBitmap.width, 0, 0, originalBitmap.width, originalBitmap.height)
            var maxI = -1
            var index = 0

            // Transparent pixels become the mask, the lowest such row gives the horizon level
            while (true) {
                val length = pixels.size
                if (index >= length) break
                // Any alpha below 255 counts, so partly transparent pixels join the mask too. The
                // row is the index divided by the width: index 4530 in a 100-wide image is row 45.
                if (Color.alpha(pixels[index]) < 255) {
                    maskPixels[index] = -65536
                    maxI = Math.max(maxI, index / originalBitmap.getWidth())
                } else {
                    maskPixels[index] = 0
                }
                index++
            }

            // The manifest is touched only when some pixel is not fully opaque, and then
            // landscapeInfo must be present. The manifest is copied, changed and set back rather
            // than edited in place.
            if (maxI >= 0) {
                val landscapeInfo = photoData.landscapeInfo
                    ?: error("Required value was null.")
                val fork = landscapeInfo.manifest.copy()
                fork.defaultView.setHorizonLevel(maxI)
                landscapeInfo.setManifest(fork)
            }

            maskBitmap.setPixels(maskPixels, 0, maskBitmap.getWidth(), 0, 0, maskBitmap.getWidth(), maskBitmap.getHeight())
            photoData.mask = maskBitmap
        } finally {
            CloseUtils.closeQuietly(null)
        }
        AppLogger.logInfo("PhotoLandscapeHelper", "loadDataFromPngSource: finished")
    }

    /**
     * Reads a freshly picked photo from its URI, going through the PNG path when isPngSource
     * matches.
     */
    private fun loadFromSource(photoData: PhotoData) {
        val uri = checkNotNull(photoData.sourceUri)
        AppLogger.logInfo("PhotoLandscapeHelper", "loadDataFromSource: dataType=%s", myContext.contentResolver.getType(uri))
        if (isPngSource(photoData)) {
            loadDataFromPngSource(photoData)
        } else {
            photoData.photo = readPhoto(photoData, UriSource(myContext, uri), 0)
        }
    }

    /**
     * Reads photo.jpg of an existing landscape, adding the rotation of that landscape's default
     * view to whatever orientation computeRotation finds for the source.
     */
    private fun loadFromLandscapeSource(photoData: PhotoData) {
        AppLogger.logInfo("PhotoLandscapeHelper", "loadFromSourceLandscape: source photoData=%s", photoData.sourcePhoto)
        val sourcePhoto = photoData.sourcePhoto
        val landscapeInfo = sourcePhoto?.landscapeInfo ?: error("Required value was null.")

        val parse = Uri.parse(landscapeInfo.id)
        if (parse == null) {
            throw IOException("Invalid url")
        }

        photoData.photo = readPhoto(
            photoData,
            openSource(parse, "photo.jpg"),
            landscapeInfo.getDefaultView().manifest.rotation
        )
    }

    /**
     * Fills a camera result from pendingCaptureUri, the file that the camera app was asked to
     * write.
     */
    private fun applyCaptureResult(result: PickResult) {
        result.uri = this.pendingCaptureUri
        result.fromCamera = true
        result.isPhoto = true
    }

    private fun applyPickedUri(uri: Uri, result: PickResult) {
        val landscapeInfo = LandscapeInfo("#temp")
        val landscapeManifest = LandscapeManifest()
        landscapeManifest.type = "picture"
        landscapeManifest.defaultView.isOutlineBlurRequired = true
        landscapeInfo.setManifest(landscapeManifest)

        result.isPhoto = true
        result.landscapeInfo = landscapeInfo
        result.uri = uri
        val uriString = uri.toString()
        if (TextUtils.isEmpty(uri.scheme) && uriString.startsWith("/")) {
            result.uri = Uri.parse("file://$uriString")
        }
    }

    /**
     * Decodes the photo into a sampled, rotated bitmap sized for its use, and stores the raw
     * bytes, original size and sample size in photoData. Throws IOException when bounds or pixels
     * can't be decoded, and NotEnoughMemoryException when no sample size up to 16 fits.
     */
    private fun readPhoto(photoData: PhotoData, imageSource: ImageSource, extraRotation: Int): Bitmap {
        var width: Int
        var height: Int
        var rotation: Int
        // Without a source, the photo is being edited against an existing mask, so the mask's size
        // sets the target and the mask must already be loaded.
        val isEditing = !photoData.hasSource()
        val isStrict = this.sizeOverride != null
        val bArr: ByteArray
        AppLogger.logInfo(
            "PhotoLandscapeHelper",
            "readPhoto: rotation=%d, editing=%b, strictSize=%b, provider=%s, photo=%s",
            extraRotation,
            isEditing,
            isStrict,
            imageSource,
            photoData
        )
        val inputStream = checkNotNull(imageSource.openStream())
        // The whole file is held in memory. Both decodes and the EXIF read work from these bytes,
        // and photoData keeps them as well.
        bArr = FileUtils.readBytes(inputStream)
        photoData.photoBytes = bArr
        rotation = computeRotation(photoData, extraRotation)
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeByteArray(bArr, 0, bArr.size, options)
        // A bounds-only decode fills outWidth and outHeight without allocating pixels. If they
        // stay negative, the data is not a readable image and the IOException at the end is
        // thrown.
        if (options.outWidth >= 0 && options.outHeight >= 0) {
            val size = DisplaySize.getScreenSize(myContext)
            width = size[0]
            height = size[1]
            if (isEditing) {
                val mask = checkNotNull(photoData.mask)
                width = mask.width
                height = mask.height
            } else if (isStrict) {
                val override = checkNotNull(this.sizeOverride)
                width = override.x.toInt()
                height = override.y.toInt()
            }
            AppLogger.logInfo("PhotoLandscapeHelper", "readPhoto: destination width=%d, height=%d", width, height)
            AppLogger.logInfo("PhotoLandscapeHelper", "readPhoto: raw image width=%d, height=%d ", options.outWidth, options.outHeight)
            photoData.width = options.outWidth
            photoData.height = options.outHeight
            // When the media store gave no rotation, the EXIF orientation is read from the bytes
            // themselves.
            if (rotation == 0) {
                val uri = photoData.sourceUri
                if (uri == null || !uri.scheme.equals("http", true) || !uri.scheme.equals("https", true)) {
                    rotation = ExifReader.readOrientation(ByteArrayInputStream(bArr))
                }
            }
            // For quarter turns the stored size is swapped, so it describes the image as it will
            // look after rotation.
            if (rotation % 180 != 0) {
                photoData.width = options.outHeight
                photoData.height = options.outWidth
            }

            // When editing, widths are compared with the mask; otherwise the photo's long side is
            // divided by the target's short side. A 4000 by 3000 photo on a 1080 by 1920 screen
            // gives about 3.7.
            var richScale = if (isEditing) {
                photoData.width.toFloat() / width.toFloat()
            } else {
                Math.max(photoData.width, photoData.height).toFloat() / Math.min(width, height)
            }
            // Scales just under a whole number are taken as that number, so 3.995 becomes 4 and
            // the sampled photo can match the mask's size.
            if (isEditing) {
                val scale = richScale.toDouble()
                if (Math.ceil(scale) - scale < 0.01) {
                    richScale = Math.ceil(scale).toFloat()
                    AppLogger.logInfo("PhotoLandscapeHelper", "readPhoto: rounding scale factor to %f", richScale)
                }
            }

            // The scale is floored and then rounded down to a power of two, so decoding never
            // drops below the target: 3.7 gives 3, then 2.
            var sampleSize = nextPowerOfTwo(Math.round(Math.floor(richScale.toDouble())).toInt(), false)

            // Each pass tests the memory needed at the current sample size. Only the non-editing,
            // non-strict case retries, by doubling the sample size; every other outcome leaves the
            // loop at the break.
            while (true) {
                if (sampleSize > 16) {
                    break
                }

                AppLogger.logInfo("PhotoLandscapeHelper", "readPhoto: sample size %d", sampleSize)
                val estimateMemoryMb = estimateMemoryMb(photoData.width / sampleSize, photoData.height / sampleSize)
                // Adds a 20% margin rounded up, so an estimate of 320 Mb becomes 384 Mb.
                var round = (Math.round(Math.ceil((estimateMemoryMb * 0.2f).toDouble())).toInt() + estimateMemoryMb).toLong()
                val availableMemoryMb = Math.round(DeviceUtils.getAvailableMemoryMb().toDouble()).toLong()
                AppLogger.logInfo(
                    "PhotoLandscapeHelper",
                    "readPhoto: testing memory capability. Required %d Mb, available %d Mb",
                    round,
                    availableMemoryMb
                )
                round *= 1024L * 1024L
                try {
                    testMemoryAllocation(round)
                } catch (memory: OutOfMemoryError) {
                    AppLogger.logInfo("PhotoLandscapeHelper", "testMemoryAllocation: testing FAILED")
                    if (!isEditing) {
                        if (!isStrict) {
                            sampleSize *= 2
                            continue
                        }
                        AppLogger.logWarning("PhotoLandscapeHelper", "readPhoto: not enough memory for strict size photo and all needed buffers")
                        throw NotEnoughMemoryException("Not enough memory")
                    }

                    // else it's editing (isEditing == true)
                    photoData.setVisible(false)
                    // When editing, the sample size stays fixed and features are switched on by
                    // memory checks instead. At 1000 by 750 pixels the estimate is 2 Mb, so
                    // setEnabled needs 8 Mb available and setSizeKnown needs 10 Mb.
                    val estimatedPhotoMem = (photoData.width / sampleSize * (photoData.height / sampleSize) * 4 / 1024 / 1024).toLong()
                    photoData.setEnabled(hasEnoughMemory(3 * estimatedPhotoMem))
                    photoData.setSizeKnown(hasEnoughMemory(estimatedPhotoMem * 2 + 4L))
                    AppLogger.logWarning(
                        "PhotoLandscapeHelper",
                        "readPhoto: disabling mask edit, cropEdit=%b, horizonEdit=%b",
                        photoData.getSizeKnown(),
                        photoData.getEnabled()
                    )
                }
                break
            }

            // Reached after doubling past 16 (to 32) without a successful allocation.
            if (sampleSize > 16) {
                AppLogger.logWarning("PhotoLandscapeHelper", "readPhoto: max sample size reached!")
                throw NotEnoughMemoryException("Not enough memory")
            }
            // New options are created because the first set was for bounds only; the chosen sample
            // size is recorded in photoData.
            val options2 = BitmapFactory.Options()
            options2.inSampleSize = sampleSize
            photoData.sampleSize = options2.inSampleSize
            var decodeByteArray: Bitmap? = null
            try {
                decodeByteArray = BitmapFactory.decodeByteArray(bArr, 0, bArr.size, options2)
                if (decodeByteArray == null) {
                    throw IOException("Can't load photo")
                }

                // Rotation produces a new bitmap, and the unrotated one is recycled right away to
                // free its memory.
                if (rotation != 0) {
                    val matrix = Matrix()
                    matrix.setRotate(rotation.toFloat())
                    val createBitmap = Bitmap.createBitmap(decodeByteArray, 0, 0, decodeByteArray.getWidth(), decodeByteArray.getHeight(), matrix, false)
                    decodeByteArray.recycle()
                    decodeByteArray = createBitmap
                }
            } catch (m2: OutOfMemoryError) {
                if (decodeByteArray != null) {
                    decodeByteArray.recycle()
                    throw m2
                }
            }
            if (decodeByteArray == null) {
                error("Required value was null.")
            }
            AppLogger.logInfo(
                "PhotoLandscapeHelper",
                "readPhoto: result width=%d, height=%d rotate=%d, sampleSize=%d",
                decodeByteArray.getWidth(),
                decodeByteArray.getHeight(),
                rotation,
                photoData.sampleSize
            )
            val mask2 = photoData.mask
            // The decoded photo must match the mask in pixels. A mismatch throws in debug builds
            // and is only reported otherwise.
            if (mask2 != null && !sameSize(decodeByteArray, mask2)) {
                AppLogger.logWarning("PhotoLandscapeHelper", "Photo size differs from mask")
                val runtimeException = RuntimeException("Photo size differs from mask")
                if (DebugFlags.isDebug) {
                    throw runtimeException
                }
                CrashReporting.log(runtimeException)
            }

            return decodeByteArray
        }
        throw IOException("Can't decoding image")
    }

    private fun sameSize(bitmap: Bitmap, bitmap2: Bitmap): Boolean {
        return bitmap.width == bitmap2.width && bitmap.height == bitmap2.height
    }

    // Allocates a throwaway buffer of the given size to check that this much memory is available
    private fun testMemoryAllocation(size: Long) {
        // Allocating instead of estimating makes the runtime throw OutOfMemoryError here, which
        // readPhoto catches. The array is dropped at once and gc is requested to release it.
        ByteArray(size.toInt())
        AppLogger.logInfo("PhotoLandscapeHelper", "testMemoryAllocation: testing OK.")
        Runtime.getRuntime().gc()
    }

    /**
     * Maps a storage code to a folder path. Code 3 is .thumbnails in the internal cache, and 4 is
     * imported_landscapes in the external cache, or in the internal cache when there is no
     * external one. Code 5 is .landscapes_temp in the external cache, 6 is landscape/my under the
     * app files path, and any other code is landscape under the shared storage path.
     */
    fun getDirectory(intExtra: Int): String {
        if (intExtra == 3) {
            return File(myContext.getCacheDir().getAbsolutePath(), ".thumbnails").getAbsolutePath()
        }
        if (intExtra == 4) {
            val externalCacheDir = myContext.getExternalCacheDir() ?: myContext.getCacheDir()
            return File(externalCacheDir, "imported_landscapes").getAbsolutePath()
        } else if (intExtra == 5) {
            return File(myContext.getExternalCacheDir(), ".landscapes_temp").getAbsolutePath()
        } else {
            if (intExtra == 6) {
                return File(StoragePaths.getFilesDirPath() + "/landscape/my").getAbsolutePath()
            }
            return File(getStorageDir(), "landscape").getAbsolutePath()
        }
    }

    /**
     * Only builds the path; neither the folder nor the file is created.
     */
    fun getFile(fileName: String, storageCode: Int): File {
        return File(getDirectory(storageCode), fileName)
    }

    /**
     * Builds a gallery-pick chooser plus one explicit capture intent per camera activity, each
     * told to write to a new random .jpg in the app's camera folder. The URI is kept in
     * pendingCaptureUri for handleActivityResult, and calling this again replaces it.
     */
    @Throws(Exception::class)
    fun createCameraIntent(): Intent {
        val cameraDir = File(File(myContext.getExternalFilesDir(null), Disk.getStoragePath()), "camera")
        cameraDir.mkdirs()
        val fileName = UUID.randomUUID().toString() + ".jpg"
        val cameraFile = File(cameraDir, fileName)
        this.pendingCaptureUri = Uri.fromFile(cameraFile)
        val cameraIntents = ArrayList<Intent>()
        val captureIntent = Intent("android.media.action.IMAGE_CAPTURE")
        val packageManager = myContext.packageManager
        if (packageManager == null) {
            throw Exception("Can't find package manager")
        }

        val resolveInfoList = packageManager.queryIntentActivities(captureIntent, 0)
        // Entries without activity info are skipped. Each remaining camera activity gets its own
        // copy with its component and package set, and with the output extra pointing at the same
        // file.
        for (resolveInfo in resolveInfoList) {
            val activityInfo = resolveInfo.activityInfo ?: continue
            val packageName = activityInfo.packageName
            val cameraIntent = Intent(
                captureIntent).setComponent(
                ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name)).setPackage(
                packageName).putExtra("output", this.pendingCaptureUri
            )
            cameraIntents.add(cameraIntent)
        }
        // The PICK intent on external images is the chooser's main target; the camera intents are
        // added as extra initial choices.
        val chooser = Intent.createChooser(Intent("android.intent.action.PICK", MediaStore.Images.Media.EXTERNAL_CONTENT_URI), Strings.translate("Select source"))
        chooser.putExtra("android.intent.extra.INITIAL_INTENTS", cameraIntents.toTypedArray<Parcelable>())
        return chooser
    }

    /**
     * Reads the orientation column from the content resolver's row for the URI. A null URI, a
     * denied or empty query, or a missing column all give 0.
     */
    fun readExifOrientation(uri: Uri?): Int {
        var orientation = 0
        if (uri == null) {
            return 0
        }
        val cursor = queryCursor(myContext, uri)
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                val colIndex = cursor.getColumnIndex("orientation")
                if (colIndex != -1) {
                    orientation = cursor.getInt(colIndex)
                }
            }
            cursor.close()
        }
        return orientation
    }

    /**
     * Fills photoData with a bitmap from the first available source (sourceUri, then sourcePhoto,
     * then its own landscapeInfo id) and returns the same object.
     */
    @Throws(IOException::class)
    fun loadPhotoOrLandscape(photoData: PhotoData): PhotoData {
        AppLogger.logInfo("PhotoLandscapeHelper", "loadPhotoOrLandscape: photoData=%s", photoData)
        if (photoData.sourceUri != null) {
            loadFromSource(photoData)
        } else if (photoData.sourcePhoto != null) {
            loadFromLandscapeSource(photoData)
        } else {
            try {
                val landscapeInfo = photoData.landscapeInfo ?: error("Required value was null.")
                val parse = Uri.parse(landscapeInfo.id)
                // The mask is loaded first because readPhoto sizes an edited photo from it; a mask
                // that is already set is reused.
                if (photoData.mask == null) {
                    AppLogger.logInfo("PhotoLandscapeHelper", "loading mask ...")
                    val mask3 = decodeStream(openSource(parse, "mask.png"))
                    AppLogger.logInfo("PhotoLandscapeHelper", "loaded mask with: ${mask3.width}x${mask3.height}")
                    photoData.mask = mask3
                }
                photoData.photo = readPhoto(photoData, openSource(Uri.parse(landscapeInfo.id), "photo.jpg"), 0)
            } catch (th: Throwable) {
                CrashReporting.report(th)
                val mask = photoData.mask
                if (mask != null) {
                    mask.recycle()
                    photoData.mask = null
                }
                throw th
            } finally {
                CloseUtils.closeQuietly(null)
            }
        }
        return photoData
    }

    /**
     * Acts only on request code 100 with result code -1; anything else returns a new PickResult
     * with nothing set here.
     */
    fun handleActivityResult(requestCode: Int, resultCode: Int, intent: Intent?): PickResult {
        val pickResult = PickResult()
        if (resultCode == -1 && requestCode == 100) {
            pickResult.success = true
            if (isCaptureResult(intent)) {
                applyCaptureResult(pickResult)
            } else {
                // A non-capture result without data counts as failure.
                val uri = intent?.data ?: run {
                    pickResult.success = false
                    return pickResult
                }

                // Picked files whose path ends in yla are not loaded here and give success false;
                // a URI without a path throws.
                if ((uri.path ?: error("Required value was null.")).endsWith("yla")) {
                    Checks.check(!DebugFlags.isDebug, "NOT implemented")
                    pickResult.success = false
                } else {
                    applyPickedUri(uri, pickResult)
                }
            }
        }
        return pickResult
    }

    /**
     * Returns a new rotated bitmap and does not recycle the input. Negative angles stay negative
     * after the modulo and rotate the other way.
     */
    fun rotateBitmap(bitmap: Bitmap, rotation: Int): Bitmap {
        val matrix = Matrix()
        matrix.setRotate((rotation % 360).toFloat())
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, false)
    }

    fun setMemoryFactor(factor: Int) {
        memoryFactor = factor
    }

    fun setSizeOverride(size: Point2?) {
        sizeOverride = size
    }

    companion object {
        /** Maps a landscape name to the name of its file in a landscape folder: "p5" is kept as "p5.yla". */
        object FileNames {
            fun toFileName(landscapeName: String): String = "$landscapeName.yla"
        }

        val fileNames = FileNames

        /**
         * A power of two for BitmapFactory's inSampleSize near [n]: rounded up with [roundUp],
         * else down, so that decoding stays at or above the wanted size (5 gives 4, or 8 rounded
         * up); 1 for n below 2.
         */
        fun computeSampleSize(n: Int, roundUp: Boolean): Int {
            if (n < 2) return 1
            val down = Integer.highestOneBit(n)
            return if (roundUp && down < n) down * 2 else down
        }

        /**
         * Appends the same .yla extension as FileNames.toFileName.
         */
        fun withLandscapeExtension(path: String): String {
            return "$path.yla"
        }

        /**
         * Resolves a named file inside a landscape given by a file or content URI. A file folder
         * gives a FileSource on the child, and a content folder is searched with UrlContent. A
         * content document is scanned as a zip and must hold an entry with exactly that name, or
         * IOException is thrown. A file URI that is not a folder goes to the zip source without
         * that scan, and other schemes throw.
         */
        @Throws(IOException::class)
        fun openSource(uri: Uri, fileName: String): ImageSource {
            val context = ActivityProvider.getActivity()
            val isFileUri = uri.getScheme()?.let { it.startsWith("file") } ?: false
            if (isFileUri) {
                // Only the scheme prefix is cut from the URI string, so any percent-escapes in the
                // path are not decoded.
                val file = File(uri.toString().replace("file://", ""))
                if (file.isDirectory()) {
                    return FileSource(File(file, fileName))
                }

            } else {
                val isContentUri = uri.getScheme()?.let { it.startsWith("content") } ?: false
                if (!isContentUri) {
                    throw IOException("Unsupported landscape $uri")
                }

                var document = DocumentFile.fromSingleUri(context, uri) ?: throw IOException("Can't open $uri")
                if (document.isDirectory) {
                    document = UrlContent.findFileInContentUrl(uri, fileName) ?: throw IOException("Can't open file $fileName")
                    return UriSource(context, document.uri)
                }

                // read landscape zipped
                val inputStream = context.contentResolver.openInputStream(uri)
                val stream = ZipInputStream(inputStream)
                var contains = false
                var zipEntry = stream.nextEntry
                // Stops at the first entry whose name equals fileName exactly, including any
                // folder prefix in the entry name.
                while (true) {
                    if (zipEntry == null) {
                        break
                    }
                    if (zipEntry.name == fileName) {
                        contains = true
                        break
                    }
                    zipEntry = stream.nextEntry
                }
                if (!contains) {
                    stream.closeQuietly()
                    throw IOException("File NOT found $fileName")
                }
            }
            return NamedZipEntrySource(context, uri, fileName)
        }

        /**
         * Lists only regular files ending in .yla directly inside dir; a missing or unreadable
         * folder gives an empty list.
         */
        fun listLandscapeFiles(dir: File): List<File> {
            val files = dir.listFiles() ?: emptyArray()
            return files.filter { file -> file.isFile && file.name.endsWith(".yla") }
        }

        fun isLandscapeDirectory(id: String): Boolean {
            return if (id.startsWith("file://")) {
                File(id.removePrefix("file://")).isDirectory()
            } else UrlContent.isDirectory(id)
        }

        /**
         * A SecurityException from the provider becomes null, the same as a provider that returns
         * no cursor.
         */
        fun queryCursor(context: Context, uri: Uri): Cursor? {
            try {
                return context.getContentResolver().query(uri, null, null, null, null)
            } catch (e: SecurityException) {
                return null
            }
        }

        /**
         * Gives a power of two from the base-2 log: for 5, ceil gives 8 and floor gives 4, and
         * zero or negative input gives 1. readPhoto uses the floored form.
         */
        fun nextPowerOfTwo(i: Int, ceil: Boolean): Int {
            if (i <= 0) {
                return 1
            }
            var logb = Math.log(i.toDouble()) / Math.log(2.0)
            if (ceil) {
                logb = Math.ceil(logb)
            } else {
                logb = Math.floor(logb)
            }
            return Math.pow(2.0, logb).toInt()
        }
    }
}
