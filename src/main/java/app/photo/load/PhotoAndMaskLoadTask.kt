package app.photo.load

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import app.android.CloseUtils
import app.log2.AppLogger
import photo.PhotoData
import photo.PhotoLandscapeHelper
import rs.lib.mp.RsError
import rs.lib.mp.task.ResultTask
import v4.AppContext
import yo.lib.mp.model.landscape.LandscapeInfo

/**
 * Loads the photo of a landscape being authored together with its mask, off the main thread; the
 * result is the same PhotoData once both are in place. maskMode MASK_NONE loads the photo alone
 * (a stored landscape still gets the mask the photo loader reads beside it), MASK_SKY also reads
 * the sky mask of a stored landscape. With allowEmptyMask a missing mask becomes a transparent one
 * of the photo's size instead of an error.
 */
class PhotoAndMaskLoadTask(
    private val photoData: PhotoData,
    private val maskMode: Int,
    private val allowEmptyMask: Boolean
) : ResultTask<PhotoData>() {
    override var result: PhotoData? = null

    override fun doRun() {
        val helper = PhotoLandscapeHelper(AppContext.get().getContext())
        try {
            val info = photoData.landscapeInfo
            if (maskMode == MASK_SKY && photoData.mask == null && !photoData.hasSource() && info != null) {
                photoData.mask = readMask(info)
            }
            if (photoData.photo == null) {
                helper.loadPhotoOrLandscape(photoData)
            }
            val photo = photoData.photo
            if (maskMode != MASK_NONE && photoData.mask == null && photo != null) {
                if (!allowEmptyMask) {
                    errorFinish(RsError("error", "Mask missing"))
                    return
                }
                photoData.mask = Bitmap.createBitmap(photo.width, photo.height, Bitmap.Config.ARGB_8888)
            }
            AppLogger.logInfo("PhotoAndMaskLoadTask", "loaded: photo=%s, mask=%s", photoData.photo != null, photoData.mask != null)
            result = photoData
        } catch (e: Exception) {
            AppLogger.logInfo("PhotoAndMaskLoadTask", "load failed: %s", e.message)
            errorFinish(RsError(e, e.message))
        }
    }

    /** Null when the landscape has no mask file, or it can't be decoded. */
    private fun readMask(info: LandscapeInfo): Bitmap? {
        val stream = try {
            PhotoLandscapeHelper.openSource(Uri.parse(info.id), LandscapeInfo.MASK_FILE_NAME).openStream()
        } catch (e: Exception) {
            null
        } ?: return null
        try {
            return BitmapFactory.decodeStream(stream)
        } finally {
            CloseUtils.closeQuietly(stream)
        }
    }

    companion object {
        const val MASK_NONE = 0
        const val MASK_SKY = 1
    }
}
