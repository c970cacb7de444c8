/*
 * Loads a landscape thumbnail as a Bitmap rather than into a view, storing each delivered bitmap
 * in bitmapHolder and firing onLoaded with it. loadThumbnail starts a Picasso request into a
 * Target. If that request fails, loadFromArchive asks the base loader to build the thumbnail from
 * the landscape archive and remembers the item. When changeSignal later fires, the remembered item
 * is requested again through requestBitmapTarget, whose target ignores failure, so a second
 * failure does not start another archive build.
 */
package app.thumbnail

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import app.pritavan.LandscapeItem
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import com.squareup.picasso.RequestCreator
import com.squareup.picasso.Target
import v4.Logger
import graphics.BitmapHolder
import rs.lib.mp.event.EventFactory
import yo.lib.mp.model.landscape.LandscapeInfo

class BitmapThumbnailLoader(context: Context) : LandscapeThumbnailLoader(context) {
    /**
     * Strong reference to the current Picasso Target; Picasso holds targets weakly, so an
     * anonymous target referenced nowhere else could be collected before its callbacks run.
     */
    private var target: Target? = null

    /**
     * The item whose thumbnail is being built from the archive, re-requested on a change signal.
     */
    private var archiveItem: LandscapeItem? = null

    init {
        transformEnabled = false
        // Re-requests only while archiveItem is set, that is after a failed load started an
        // archive build and before the next loadThumbnail call clears it.
        changeSignal.addListener(EventFactory.create<Any?> { event ->
            Logger.info("BitmapThumbnailLoader", "onThumbnailReady")
            archiveItem?.let { requestBitmapTarget(it) }
        })
    }

    /**
     * Holds the bitmap delivered by the Picasso targets.
     */
    @JvmField
    val bitmapHolder = BitmapHolder(null)

    /** Fires with each bitmap the loader delivers. */
    val onLoaded = rs.lib.mp.event.EventDispatcher()

    private fun loadFromArchive(item: LandscapeItem) {
        // Empties the holder first, so no earlier bitmap stays in place, even when the checks
        // below stop the archive build.
        bitmapHolder.setBitmap(null)
        val info = item.landscapeInfo ?: return
        val landscapeId = checkNotNull(info.id)
        // Only local or content-URL landscapes are built from an archive; for any other id the
        // item is not remembered and no re-request follows.
        if (!LandscapeInfo.isLocal(landscapeId) && !LandscapeInfo.isContentUrl(landscapeId)) return
        archiveItem = item
        Logger.info("BitmapThumbnailLoader", "onBitmapLoadFailed: creating thumb from landscape archive ...")
        createThumbnailFromArchive(0, item)
    }

    private fun requestBitmapTarget(item: LandscapeItem) {
        loadThumbnail(0, item, object : ThumbnailListener {
            override fun onPlaceholder(resId: Int) {
            }

            override fun onCancel() {}
            override fun onLoad(request: RequestCreator, callback: Callback) {
                val target1 = object : Target {
                    override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                        bitmapHolder.setBitmap(bitmap)
                        onLoaded.fire(bitmap)
                    }
                    override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
                    }

                    override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
                    }
                }
                request.into(target1)
                setTarget(target1)
            }
        })
    }

    private fun intoTarget(creator: RequestCreator, item: LandscapeItem) {
        val newTarget = object : Target {
            override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
            }

            override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                bitmapHolder.setBitmap(bitmap)
                onLoaded.fire(bitmap)
            }

            override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
                loadFromArchive(item)
            }
        }
        target = newTarget
        creator.into(newTarget)
    }

    fun setTarget(target: Target?) {
        this.target = target
    }

    fun clearBitmap() {
        bitmapHolder.clear()
    }

    fun loadThumbnail(item: LandscapeItem) {
        Logger.info("BitmapThumbnailLoader", "loading thumb for ${item.landscapeId}")
        // Cleared so a change signal arriving after this call does not reload the previous archive
        // item.
        archiveItem = null
        loadThumbnail(0, item, object : ThumbnailListener {
            override fun onPlaceholder(resId: Int) {
            }

            override fun onCancel() {}
            override fun onLoad(request: RequestCreator, callback: Callback) {
                intoTarget(request, item)
            }
        })
    }
}
