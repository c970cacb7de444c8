/*
 * Decodes a landscape's photo and optional mask from files into a single bitmap and passes it to
 * callback. load() reads the photo and mask bytes through PhotoFileHelper and keeps them in
 * fields, so a later load() skips those reads. It then decodes the photo at a sample size that
 * doubles after each out-of-memory error, up to MAX_SAMPLE_SIZE. When mask bytes exist, applyMask
 * decodes the mask and sizes it to the photo, and applyOutlineBlur writes it into the photo's
 * alpha channel, optionally softening the edge. Results and failures land in photoBitmap,
 * maskBitmap and error, and release() disposes the bitmaps.
 */
package app.landscape.nightview

import app.telemetry.CrashReporting
import app.core.Log2
import bitmap.RsBitmap as Bitmap2
import rs.lib.mp.RsError
import rs.lib.mp.pixi.BitmapTextureFactory
import yo.lib.mp.model.landscape.LandscapeViewInfo

class PhotoBitmapLoader(private val landscapeInfo: LandscapeViewInfo) {
    companion object {
        /**
         * Size limit passed to limitSize after every decode.
         */
        const val MIN_SIZE = 2880
        /**
         * Largest sample size the retry loop in load() tries; one doubling past it ends loading
         * with an error.
         */
        const val MAX_SAMPLE_SIZE = 16
    }
    var photoBitmap: Bitmap2? = null
        private set
    var error: RsError? = null
        private set
    var maskBitmap: Bitmap2? = null
        private set
    var sampleSize = 0
        private set
    /**
     * Set by load() and closed in decodeBitmap's finally block after every decode, including the
     * mask decode.
     */
    private var fileReader: PhotoFileHelper? = null

    /**
     * Cached file contents: load() reads a file only while its field is null, so later calls reuse
     * the first bytes read.
     */
    private var photoBytes: ByteArray? = null
    private var maskBytes: ByteArray? = null

    var callback: ((Bitmap2) -> Unit)? = null
    /**
     * When true, applyMask stores a copy of the finished mask in maskBitmap, because the mask
     * itself is disposed by applyOutlineBlur.
     */
    var keepMaskCopy = false
    /**
     * When true, load() clears the first pixel row of the photo before invoking the callback.
     */
    var zeroPhoto = false
    /**
     * Background filled behind masked-out pixels; init sets it to 0 for the night landscape id.
     */
    private var fillColor: Long = 0xffffff
    init {
        if (this.landscapeInfo.id == LandscapeViewInfo.ID_NIGHT) {
            this.fillColor = 0
        }
    }
    /**
     * Both failure branches dispose any partly decoded bitmap and rethrow. Only an error other
     * than out-of-memory also deletes the cached file, so a broken cache is read afresh next time,
     * while an out-of-memory error leaves the file in place for the retry at a larger sample size.
     */
    private fun decodeBitmap(data: ByteArray, sampleSize: Int): Bitmap2? {
        var bitmap: Bitmap2? = null
        try {
            try {
                bitmap = BitmapTextureFactory.decodeBitmap(data, sampleSize)
                bitmap.limitSize(MIN_SIZE)
            } catch (e2: RsError) {
                if (e2.errorId == "outOfMemory") {
                    bitmap?.dispose()
                    throw e2
                } else {
                    bitmap?.dispose()
                    this.fileReader?.deleteCachedFile()
                    throw e2
                }
            }
            return bitmap
        } finally {
            this.fileReader?.close()
        }
    }


    private fun applyMask(photo: Bitmap2, maskBytes: ByteArray): Bitmap2? {
        val localPath = landscapeInfo.landscapeInfo.localPath
        if (photo.width <= 0 || photo.height <= 0) {
            throw IllegalStateException("Unexpected bitmap dimensions, width=" + photo.width + ", height=" + photo.height + ", landscapeLocalPath=" + localPath)
        }
        // The sample size is derived from the mask bytes and the photo dimensions, and resize then
        // makes the mask exactly the photo's size.
        val sampleSize = PhotoSizeCalculator.getSampleSizeForSize(maskBytes, photo.width, photo.height)
        val bitmap = decodeBitmap(maskBytes, sampleSize)
        if (bitmap == null) {
            return null
        }
        try {
            bitmap.resize(photo.width, photo.height, 0)
            val maskBlurRadius = landscapeInfo.manifest.maskBlurRadius
            if (!java.lang.Float.isNaN(maskBlurRadius) && maskBlurRadius > 0) {
                // Example: a maskBlurRadius of 0.5 gives 0.5 * 24 + 1 = 13, which is passed to
                // blur as 13.
                val convolutionRadius = maskBlurRadius * 24 + 1
                val scale = landscapeInfo.manifest.maskBlurScale
                Log2.i("PhotoTextureLoadTask.renderLandscapeBitmap() blurRadius=$convolutionRadius, scale=$scale")
                bitmap.blur(convolutionRadius.toInt(), scale, 3)
            }
            if (keepMaskCopy) {
                this.maskBitmap = bitmap.copy()
            }
        } catch (e: RsError) {
            bitmap.dispose()
            throw e
        }
        return bitmap
    }
    private fun setError(errorText: String?) {
        this.error = RsError("error", errorText)
    }
    private fun applyOutlineBlur(photo: Bitmap2, mask: Bitmap2): Bitmap2 {
        // The mask becomes alpha and its channel 3 is copied into the photo's channel 3; the mask
        // is disposed here, so callers must not reuse it.
        mask.convertToAlpha()
        photo.copyChannel(mask, 3, 3)
        mask.dispose()
        var resultPhoto = photo
        // With outline blur, a softened duplicate lies under the original composited over it, and
        // the original is disposed, so callers must use the returned bitmap.
        if (this.landscapeInfo.manifest.isOutlineBlurRequired) {
            resultPhoto = photo.duplicate()
            resultPhoto.soften(2f)
            resultPhoto.composite(photo, 1)
            photo.dispose()
        }
        return resultPhoto
    }

    fun release() {
        photoBitmap?.dispose()
        photoBitmap = null
        maskBitmap?.dispose()
        maskBitmap = null
    }
    fun load() {
        var mask: Bitmap2? = null
        photoBitmap = null
        error = null
        maskBitmap = null
        // Resets the results of any earlier call; earlier bitmaps are not disposed here, because
        // release() does that.
        sampleSize = 0

        val landscapeId = landscapeInfo.id
        // Example: id "abc" gives abc_photo.jpg and abc_mask.png; a null id gives photo.jpg and
        // mask.png.
        val filePrefix = if (landscapeId != null) landscapeId + "_" else ""

        val photoFileName = filePrefix + "photo.jpg"
        val maskFileName = filePrefix + "mask.png"

        val fileReader: PhotoFileHelper
        try {
            fileReader = PhotoFileHelper(landscapeInfo.landscapeInfo)
            this.fileReader = fileReader
        } catch (e: RsError) {
            setError(e.message)
            return
        }

        if (this.photoBytes == null) {
            this.photoBytes = fileReader.readBytes(photoFileName)
            if (this.photoBytes == null) {
                setError("Photo-file is not read: $photoFileName")
                return
            }
        }
        if (this.maskBytes == null) {
            // The mask is optional: null bytes just skip masking below.
            this.maskBytes = fileReader.readBytes(maskFileName)
        }
        val photoBytes = checkNotNull(this.photoBytes)
        this.sampleSize = PhotoSizeCalculator.getSampleSize(photoBytes)
        // Example: a start of 2 that runs out of memory tries 4, 8 and 16; a failure at 16 makes
        // 32 and leaves the loop.
        while (this.sampleSize <= MAX_SAMPLE_SIZE) {
            var photo: Bitmap2? = null
            try {
                photo = this.decodeBitmap(photoBytes, this.sampleSize)
                if (photo == null) {
                    CrashReporting.recordException(IllegalStateException("Can't load bitmap"))
                    setError("Can't load landscape")
                    return
                }
                val maskBytes = this.maskBytes
                if (maskBytes != null) {
                    // A null mask result leaves the photo unmasked.
                    mask = this.applyMask(photo, maskBytes)
                    if (mask != null) {
                        Log2.i("Photo w=" + photo.width + " h=" + photo.height)
                        Log2.i("Mask w=" + mask.width + " h=" + mask.height)
                        photo = this.applyOutlineBlur(photo, mask)
                        photo.fillBackground(fillColor)
                    }
                }
                this.photoBitmap = photo
            } catch (e: RsError) {
                // Out of memory: dispose every bitmap from this attempt and retry at double the
                // sample size.
                if (e.errorId == "outOfMemory") {
                    photo?.dispose()
                    photoBitmap?.dispose()
                    mask?.dispose()
                    this.sampleSize *= 2
                    continue
                }
                setError(e.message)
                return
            }
            break
        }
        // Reached only after every sample size up to the limit failed from lack of memory.
        if (sampleSize > MAX_SAMPLE_SIZE) {
            setError("Sample size greater than $MAX_SAMPLE_SIZE")
            return
        }


        val photo = photoBitmap
        if (photo == null) {
            CrashReporting.setIntKey("sampleSize", sampleSize)
            throw IllegalStateException("photo is null")
        }
        if (this.zeroPhoto) {
            val pixels = checkNotNull(photo.pixels)
            // Zeroes width * bytesPerPixel entries, which is the first row of pixels.
            for (i in 0..<photo.width * photo.bytesPerPixel) {
                pixels[i] = 0
            }
        }
        callback?.invoke(photo)
    }

}
