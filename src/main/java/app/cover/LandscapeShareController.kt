/*
 * Produces a cover image file for a landscape and hands a share chooser intent to a listener.
 * shareCover runs on the main dispatcher and first resolves the cover file. It then maps the file
 * to a FileProvider URI and fetches a short link, then builds the intent in shareLandscape. Native
 * landscapes use a cached high-resolution copy and fall back to a bundled asset; other landscapes
 * use their downloaded photo, shrunk when tall. Covers are cached by short id in the share folder,
 * and that folder is emptied once it holds three or more files.
 */
package app.cover

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.core.content.FileProvider
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso
import app.actions.LandscapeCoverImageLoader
import app.base2.AppServices
import app.base2.ItemFactory
import app.pritavan.LandscapeItem
import app.telemetry.CrashReporting
import i18n.Strings
import app.core.Log2
import app.debug.ShareController
import app.coroutines.AppCoroutineContext
import rs.lib.mp.file.FileUtils
import ui.promo.getBitmap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.math.roundToInt
import yo.lib.mp.model.Store
import yo.lib.mp.model.StoreUtil
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.NativeLandscapeIds

class LandscapeShareController(private val context: Context) {
    /**
     * Coroutines start on the main thread, so every listener is invoked there; file work moves to
     * Dispatchers.IO inside resolveCoverFile.
     */
    private val scope = CoroutineScope(AppCoroutineContext + Dispatchers.Main)
    private var downloadJob: Job? = null

    /**
     * Gets true before the cover is resolved and false right after, before the link is fetched.
     */
    var loadingListener: ((Boolean) -> Unit)? = null
    /**
     * Gets null when no cover file was produced, or a message when FileProvider fails for a file
     * that exists.
     */
    var errorListener: ((String?) -> Unit)? = null
    var shareListener: ((Intent) -> Unit)? = null

    private fun getShareDir(): File {
        return File(context.externalCacheDir, "share")
    }

    private fun getScheduler(): ItemFactory {
        return AppServices.dynamicLinks
    }

    /**
     * Deletes every file once there are three or more. For example, two cached covers are kept and
     * a third is written; the next request deletes all three, then writes the one it needs again.
     */
    private fun deleteOldCovers() {
        if (getShareDir().exists()) {
            val files = getShareDir().listFiles() ?: emptyArray()
            if (files.size >= 3) {
                files.forEach { it.delete() }
            }
        }
    }

    /**
     * Compresses to JPEG at quality 60 in memory, then writes the bytes through FileUtils; returns
     * false if either step fails. The bitmap is recycled here, so callers must not touch it
     * afterwards.
     */
    private fun saveCoverBitmap(bitmap: Bitmap, file: File): Boolean {
        var hasMore: Boolean
        getShareDir().mkdirs()
        val bos = ByteArrayOutputStream()
        hasMore = bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 60, bos)
        bitmap.recycle()
        bos.flush()
        if (!hasMore) return false
        val bis = ByteArrayInputStream(bos.toByteArray())
        hasMore = FileUtils.saveStreamToFile(bis, checkNotNull(file.parentFile), file.name)
        bis.close()
        bos.close()
        return hasMore
    }

    /**
     * Remote landscapes clean up and load together on IO. Native ones clean up on the calling
     * thread, then try the high-resolution copy, and if that gives null, the low-resolution asset.
     */
    private suspend fun resolveCoverFile(landscapeItem: LandscapeItem): File? {
        return if (!LandscapeInfo.isNative(landscapeItem.id)) {
            withContext(Dispatchers.IO) {
                deleteOldCovers()
                getRemoteCoverFile(landscapeItem)
            }
        } else {
            deleteOldCovers()
            withContext(Dispatchers.IO) {
                getHighResCoverFile(landscapeItem)
            } ?: withContext(Dispatchers.IO) {
                getLowResCoverFile(landscapeItem)
            }
        }
    }

    /**
     * With NetworkPolicy.OFFLINE, Picasso skips the network, so this works only for an already
     * cached image; a null bitmap gives false.
     */
    private fun downloadCoverBitmap(url: String, file: File): Boolean {
        val bitmap = Picasso.get().load(url)
            .networkPolicy(NetworkPolicy.OFFLINE, NetworkPolicy.OFFLINE)
            .getBitmap() ?: return false

        return saveCoverBitmap(bitmap, file).also {
            if (!it) Log2.w("LandscapeCoverShareController", "problem saving file ${file.name}")
        }
    }

    /**
     * Reuses <shortId>_cover.jpg when it exists and downloads only when it is missing; a failed
     * download or save gives null.
     */
    private fun getHighResCoverFile(landscapeItem: LandscapeItem): File? {
        val id = NativeLandscapeIds.findShortId(landscapeItem.id)
        val file = File(getShareDir(), "${id}_cover.jpg")
        if (!file.exists()) {
            val uri = LandscapeCoverImageLoader.getCoverUri(landscapeItem)
            Log2.w("LandscapeCoverShareController", "prepareHighResCoverFile: uri=$uri")
            if (!downloadCoverBitmap(uri, file)) return null
        }
        return file
    }

    /**
     * Copies the bundled asset to <shortId>_cover_lr.jpg once; later calls return that copy.
     */
    private fun getLowResCoverFile(landscapeItem: LandscapeItem): File? {
        val id = NativeLandscapeIds.findShortId(landscapeItem.id)
        val stream = context.assets.open("landscape/cover/${id}.jpg")
        val file = File(getShareDir(), "${id}_cover_lr.jpg")
        if (!file.exists()) {
            val ok = FileUtils.saveStreamToFile(stream, getShareDir(), file.name)
            if (!ok) {
                Log2.w("LandscapeCoverShareController", "problem saving file ${file.name}")
                return null
            }
        }
        return file
    }

    /**
     * Returns null when photo.jpg is absent or its size cannot be read.
     */
    private fun getRemoteCoverFile(landscapeItem: LandscapeItem): File? {
        val id = LandscapeServer.parseShortId(landscapeItem.id)
        val file = File(getShareDir(), "${id}_cover.jpg")
        if (!file.exists()) {
            val dir = LandscapeServer.getLandscapeDirForRemoteLandscape(landscapeItem.id)
            val photoFile = File(File(dir.getPath()), "photo.jpg")
            if (!photoFile.exists()) return null

            val options = BitmapFactory.Options()
            // Reads only the dimensions, without decoding pixels; they stay negative when decoding
            // fails.
            options.inJustDecodeBounds = true
            BitmapFactory.decodeFile(photoFile.absolutePath, options)

            val maxHeight = 720 + 40
            return options.run {
                if (outWidth < 0 || outHeight < 0) return null
                // A photo no taller than 760 is returned as is, from its own folder rather than
                // the share folder.
                if (outHeight <= maxHeight) return photoFile

                // Keeps the aspect ratio: a 1500 x 3000 photo gives 760 / 3000 * 1500 = 380, so it
                // is resized to 380 x 760.
                val maxWidth = (maxHeight / outHeight.toFloat() * outWidth).roundToInt()
                var bitmap = Picasso.get().load("file://${photoFile.absolutePath}")
                    .networkPolicy(NetworkPolicy.OFFLINE, NetworkPolicy.OFFLINE)
                    .resize(maxWidth, maxHeight)
                    .getBitmap() ?: return null
                
                // Gives the saved file, or null if saving fails; the returns inside run leave the
                // whole function.
                saveCoverBitmap(bitmap, file).takeIf { it }?.let { file }
            }
        }
        return file
    }

    /**
     * Puts the link into localized subject, text and HTML extras. A URI adds EXTRA_STREAM with a
     * custom MIME type; otherwise the type is text/html. info.manifest.name must not be null.
     */
    private fun shareLandscape(info: LandscapeInfo, uri: Uri?, url: String) {
        val name = checkNotNull(info.manifest.name)
        val subject = "${Strings.localize("YoWindow Weather")} | ${Strings.localize("Landscape")} | ${Strings.localize(name)}"
        val text = "${Strings.localize("Landscape")} \"${Strings.localize(name)}\" $url\n#${Strings.localize("YoWindow Weather")}\n"
        val htmlText = """
            <a href="$url">${Strings.localize("Landscape")} "${Strings.localize(name)}"</a>
#${Strings.localize("YoWindow Weather")}
            <br/>
            """.trimIndent()

        val shareIntent = Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_SUBJECT, subject)
            putExtra(Intent.EXTRA_TEXT, text)
            putExtra(Intent.EXTRA_HTML_TEXT, htmlText)
            if (uri != null) {
                type = "application/yowindow"
                putExtra(Intent.EXTRA_STREAM, uri)
            } else {
                type = "text/html"
            }
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        val intent = Intent.createChooser(shareIntent, Strings.localize("Share"))
        shareListener?.invoke(intent)
    }

    /**
     * Clears the listeners and cancels a running share so that no callback fires later; the scope
     * stays usable.
     */
    fun release() {
        loadingListener = null
        errorListener = null
        shareListener = null
        downloadJob?.cancel()
        downloadJob = null
    }

    fun shareCover(landscapeItem: LandscapeItem) {
        downloadJob = scope.launch {
            loadingListener?.invoke(true)
            val file = resolveCoverFile(landscapeItem)
            loadingListener?.invoke(false)

            var coverUri: Uri? = null
            if (file != null) {
                try {
                    // FileProvider throws when the file lies outside the folders configured for
                    // the authority; the catch leaves coverUri null.
                    coverUri = FileProvider.getUriForFile(context, AppServices.fileProviderAuthority, file)
                } catch (t: Throwable) {
                    t.printStackTrace()
                    Log2.w("LandscapeCoverShareController", "shareAsync: error getting uri from FileProvider")
                    Log2.me(t)
                    // A missing file is reported to crash reporting; an existing file that could
                    // not be mapped goes to errorListener.
                    if (!file.exists()) {
                        CrashReporting.setStringKey("cover_file", file.absolutePath)
                        CrashReporting.recordException(RuntimeException("Cover file does NOT exist"))
                    } else {
                        errorListener?.invoke("Failed to find configured root")
                    }
                }
            }

            var url = StoreUtil.getShortDownloadFreeUrl()
            // The default URL is kept for the excluded store and when the short-link lookup
            // returns null.
            if (YoModel.store != Store.HUAWEI) {
                val scheduler = getScheduler()
                val linkUri = ShareController.fetchShortLinkAsync(landscapeItem.id).await()
                if (linkUri != null) {
                    url = linkUri.toString()
                } else {
                    Log2.w("LandscapeCoverShareController", "problem preparing a dynamic link")
                }
            }

            // Sharing needs both a file and a URI; a file whose URI failed stops here without
            // sharing.
            if (file == null) {
                errorListener?.invoke(null)
            } else if (coverUri != null) {
                Log2.w("LandscapeCoverShareController", "shareAsync: sending url=$url, cover=$coverUri")
                shareLandscape(
                    checkNotNull(LandscapeInfoCollection.get(landscapeItem.id)),
                    coverUri,
                    url
                )
            }

            downloadJob = null
        }
    }
}
