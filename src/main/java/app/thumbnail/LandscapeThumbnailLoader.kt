/*
 * Loads landscape thumbnails through Picasso and reports when they become available. loadThumbnail
 * picks a route per item: local items with landscape info load their thumbnailUrl and, on error,
 * fall back to building the thumbnail from the landscape archive, announced on changeSignal as a
 * ThumbnailReadyEvent; every other item goes through loadAsset, whose callback batches finished
 * paths into one main-handler flush that dispatches queue. Each requested path is recorded in tags
 * so dispose can cancel requests and invalidate cached images. A companion dispose timer shared by
 * all instances clears those cache entries after a delay, and constructing a new loader stops it.
 * thumbnailSize must be assigned before any load.
 */
package app.thumbnail

import android.content.Context
import android.net.Uri
import android.os.Handler
import app.download.ChangeNotifier
import app.pritavan.LandscapeItem
import app.resources2.DimenIds
import app.thumbnail2.DrawableIds
import app.time.Timer
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import com.squareup.picasso.Transformation
import transform.ThumbnailCrop
import app.util2.AppInitializer
import lists.ListSearch
import app.core.DebugFlags
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.EventDispatcher2
import rs.lib.mp.event.EventListeners
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.Point2
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import v4.AppContext
import v4.Logger
import yo.lib.mp.model.landscape.LandscapeInfo
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt

abstract class LandscapeThumbnailLoader(context: Context) {
    private var disposed = false
    val queue = EventDispatcher2()
    /**
     * Clearing pendingPaths before dispatching lets paths reported during or after the dispatch
     * start a new batch and post a fresh flush.
     */
    private val flushTask = Runnable {
        pendingPaths.clear()
        queue.dispatch()
    }
    /**
     * Read by every load path and rounded to whole pixels, e.g. 120.6 becomes 121; accessing it
     * before assignment throws.
     */
    lateinit var thumbnailSize: Point2

    var transformation: Transformation? = null
    val changeSignal = EventDispatcher(false)
    var placeholderColor = DrawableIds.landscapePlaceholder
    private val tags = ArrayList<String>()
    /**
     * Keyed by thumbnailUrl; an entry means an archive task for that path is running, and the
     * task's finish listener removes it so the path can be generated again later.
     */
    private val thumbTasks: MutableMap<String, Task2> = ConcurrentHashMap()
    /**
     * Paths that finished since the last flush; being a set, a path reported twice in one batch is
     * counted once.
     */
    private val pendingPaths = HashSet<String>()
    private val callbacks = HashMap<String, ThumbnailCallback>()
    private val handler: Handler = AppContext.instance.mainHandler


    /**
     * This is applied by default.
     */
    var transformEnabled = true

    /** While false, thumbnails that finish are not announced on [changeSignal]. */
    var isActive = true

    /**
     * Used when no [transformation] is set.
     */
    private val cropTransform: ThumbnailCrop

    /**
     * The dispose timer is shared across instances, so creating a loader cancels the delayed cache
     * clearing that an earlier loader scheduled.
     */
    init {
        val timer = disposeTimer
        if (timer != null) {
            Logger.info("LandscapeThumbnailLoader", "init: removing dispose timer")
            timer.stop()
            timer.event.removeAll()
            disposeTimer = null
        }
        // Side length of the default crop, read in pixels from a dimension resource.
        val thumbnailSizeInt =context.resources.getDimensionPixelSize(DimenIds.thumbnailCrop)
        cropTransform = ThumbnailCrop(thumbnailSizeInt, 0, ThumbnailCrop.Side.ALL)
    }

    val picasso: Picasso
        get() = Picasso.get()

    /**
     * Only loadAsset tags its requests, using the path as the tag, so only those requests match
     * these cancellations.
     */
    private fun cancelPendingTags() {
        val n = tags.size
        for (i in 0 until n) {
            picasso.cancelTag(tags[i])
        }
    }

    private fun loadAsset(path: String, listener: ThumbnailListener) {
        val callback = ThumbnailCallback(path)
        callbacks[path] = callback
        listener.onStart()

        val url = path.replace("assets://", "file:///android_asset/")
        var creator = picasso
            .load(url)
            .tag(path)
            .centerCrop()
            .resize(thumbnailSize.x.roundToInt(), thumbnailSize.y.roundToInt())
        // A caller-supplied transformation takes precedence over the default cropTransform.
        if (transformEnabled) {
            creator = creator.transform(transformation ?: cropTransform)
        }
        creator = creator.placeholder(placeholderColor)
        listener.onLoad(creator, callback)
    }

    /**
     * Success needs no follow-up here; on error the thumbnail is generated from the archive, and
     * completion is announced on changeSignal rather than queue.
     */
    private fun loadLocalItem(index: Int, item: LandscapeItem, listener: ThumbnailListener) {
        listener.onPlaceholder(placeholderColor)
        val callback = object : Callback {
            override fun onSuccess() {}
            override fun onError(e: Exception) {
                createThumbnailFromArchive(index, item)
            }
        }
        val url = item.thumbnailUrl
        var creator = picasso
            .load(url)
            .centerCrop()
            .resize(thumbnailSize.x.roundToInt(), thumbnailSize.y.roundToInt())
        if (transformEnabled) {
            creator = creator.transform (transformation ?: cropTransform)
        }
        creator = creator.placeholder(placeholderColor)
        listener.onLoad(creator, callback)
    }

    /**
     * Both outcomes schedule a flush, so queue listeners hear about every finished asset load
     * whether it succeeded or failed.
     */
    private inner class ThumbnailCallback(private val path: String) : Callback {
        override fun onError(e: Exception) {
            Logger.error("LandscapeThumbnailLoader", "download: onError $path")
            scheduleFlush(path)
        }

        override fun onSuccess() {
            scheduleFlush(path)
        }
    }


    /**
     * Example: paths A and B finish before the handler runs; A makes the set size 1 and posts, B
     * makes it 2 and returns, and the single flush dispatches queue once for both. After dispose
     * nothing is posted.
     */
    private fun scheduleFlush(path: String) {
        if (disposed) return
        if (pendingPaths.contains(path)) return
        pendingPaths.add(path)
        val pendingCount = pendingPaths.size
        // The flush is posted when the first path enters the set; later paths join the pending
        // set without posting again until the flush clears it.
        if (1 != pendingCount) return
        handler.post(flushTask)
    }

    protected fun createThumbnailFromArchive(index: Int, viewItem: LandscapeItem) {
        Logger.info("LandscapeThumbnailLoader", "createThumbnailFromLandscapeArchive: " + viewItem.landscapeId)
        AppInitializer.ensureInitialized()
        val info = viewItem.landscapeInfo ?: return
        val path = viewItem.thumbnailUrl ?: return
        if (thumbTasks.containsKey(path)) return
        val thumbPath = viewItem.thumbnailUrl ?: return
        val uri = if (info.localPath != null) Uri.parse("file://" + info.localPath) else Uri.parse(info.id)
        val task = LandscapeThumbnailTask(
            uri,
            thumbnailSize.x.roundToInt(),
            thumbnailSize.y.roundToInt(),
            info,
            thumbPath.replace("file://", "")
        )
        // Runs once when the task finishes. A produced file is added to tags so dispose can
        // invalidate it; after dispose the result is ignored, and while isActive is false only the
        // event is suppressed.
        task.onFinishSignal.addOnceListener(EventListeners.create { _: TaskEvent ->
            thumbTasks.remove(path)
            val filePath = task.thumbnailUrl
            if (filePath != null) {
                Logger.info("LandscapeThumbnailLoader", "onThumbFileReady: $filePath")
                if (!disposed) {
                    tags.add(filePath)
                    if (isActive) changeSignal.dispatch(ThumbnailReadyEvent(index, viewItem))
                }
            }
        })
        thumbTasks[path] = task
        task.start()
    }

    /**
     * After this, scheduleFlush and archive completions do nothing and all listeners are gone.
     * With isAbortAll the tagged paths are invalidated, but clearCacheItems does so only while a
     * dispose timer is pending, and it disposes that timer.
     */
    fun dispose(isAbortAll: Boolean) {
        AppInitializer.ensureInitialized()
        disposed = true
        changeSignal.removeAll()
        queue.removeAll()
        cancelPendingTags()
        if (isAbortAll) {
            clearCacheItems(picasso, tags)
        }
    }

    /**
     * Items without a thumbnailUrl are skipped. Remote landscapes are also skipped entirely while
     * ChangeNotifier is enabled; everything else that is not local with info goes through
     * loadAsset.
     */
    protected fun loadThumbnail(index: Int, item: LandscapeItem, listener: ThumbnailListener) {
        AppInitializer.ensureInitialized()
        val path = item.thumbnailUrl ?: return
        if (!tags.contains(path)) {
            tags.add(path)
        }
        val localInfo = item.landscapeInfo
        if (localInfo != null && LandscapeInfo.isLocal(item.landscapeId)) {
            loadLocalItem(index, item, listener)
        } else{
            if (ChangeNotifier.isEnabled() && LandscapeInfo.isRemote(item.landscapeId)) {
              return
            }
            loadAsset(path, listener)
        }
    }

    /**
     * Holds the tags list itself, so paths added after the timer starts are invalidated too.
     */
    protected class DisposeListener(private val picasso: Picasso, private val items: List<String?>) : ObjectEventListener<Any?> {

        override fun onEvent(event: Any?) {
            event as Timer
            clearCacheItems(picasso, items)
        }

    }

    /**
     * The delay is ten times one minute, 600000 ms, or ten seconds when DebugFlags.fastTimers is
     * set. The timer is stored statically so a new loader's init can stop it.
     */
    fun startDisposeTimer() {
        Logger.info("LandscapeThumbnailLoader", "startDisposeTimer: ...")
        AppInitializer.ensureInitialized()
        val minute = TimeUnit.MINUTES.toMillis(1)
        val delay = if (DebugFlags.fastTimers) TimeUnit.SECONDS.toMillis(1) else minute
        val timer = Timer(10 * delay, 1)
        val listener = DisposeListener(picasso, tags)
        timer.event.add(listener)
        timer.start()
        disposeTimer = timer
    }

    /**
     * Carries the list index and item whose archive-generated thumbnail is ready.
     */
    class ThumbnailReadyEvent(var index: Int, var viewItem: LandscapeItem) : Event(Event.defaultType())

    companion object {
        private var disposeTimer: Timer? = null

        /**
         * Returns without invalidating anything when no dispose timer is pending; otherwise it
         * disposes that timer first, then invalidates every listed path in Picasso's cache.
         */
        private fun clearCacheItems(picasso: Picasso, items: List<String?>) {
            Logger.info("LandscapeThumbnailLoader", "clearCache: items ${items.size}")
            val timer = disposeTimer ?: return
            timer.dispose()
            disposeTimer = null
            if (items.isNotEmpty()) {
                ListSearch.forEachItem(items, object : ListSearch.Action() {
                    override fun run() {
                        picasso.invalidate(Uri.parse(currentItem as String?))
                    }
                })
            }
            Logger.info("LandscapeThumbnailLoader", "clearCache: finished")
        }
    }
}
