/*
 * Reference-counts bitmaps in one map keyed either by a file path or by resourceKey's "res:<id>"
 * string. Callers pair each request with a release: requests only create or bump an entry, and the
 * release that brings the count to zero cancels any running load task, frees the stored bitmap and
 * drops the entry. Load tasks report back through onLoadTaskStart, which needs the entry to exist
 * already, and onLoadTaskFinish, which stores the result or frees it when nobody holds the key.
 * Every method that touches the map first calls Clock.instance().checkThread().
 */
package app.bitmaps

import app.telemetry.CrashReporting
import bitmap.RsBitmap as Bitmap2
import app.core.Clock
import app.core.Log2

object BitmapManager {
    // provides reference counting for bitmaps loaded by BitmapLoadTask
    // client code can request a bitmap by requestBitmap() and release by releaseBitmap()
    // bitmaps are loaded/produced asynchronously

    private class Item {
        /**
         * While an entry is in the map this is at least 1. Entries are created by a request that
         * increments it at once, and they are removed when releases bring it to 0.
         */
        var requestCount = 0
        // task that is loading the bitmap now, if any
        var task: BitmapLoadTask? = null
        // null if already released or not loaded yet
        var bitmap: Bitmap2? = null
    }

    /**
     * Insertion-ordered, so describeBitmaps lists keys in the order they were first requested;
     * path keys and resource keys share this one map.
     */
    private val bitmaps: MutableMap<String, Item> = LinkedHashMap()
    private var debugEnabled = false

    @JvmStatic
    fun describeBitmaps(): String {
        Clock.instance().checkThread()
        val sb = StringBuilder()
        // Produces text such as "res:7(2) a.png(1) " with a trailing space; an empty map gives an
        // empty string.
        for ((key, value) in bitmaps) {
            sb.append(key + "(" + value.requestCount + ") ")
        }
        return sb.toString()
    }

    @JvmStatic
    fun hasBitmaps(): Boolean {
        Clock.instance().checkThread()
        return bitmaps.isNotEmpty()
    }

    /**
     * Unknown keys and counts below 1 are logged and ignored, so an extra release changes nothing.
     * Example: count 2 drops to 1 and nothing else happens; count 1 drops to 0, which cancels the
     * task, frees the bitmap and removes the entry.
     */
    private fun releaseByKey(key: String) {
        Clock.instance().checkThread()
        val item = bitmaps.get(key)
        if (item == null) {
            Log2.warn("item is null, key=$key")
            return
        }
        if (item.requestCount < 1) {
            Log2.warn("BitmapManager.releaseBitmap(), unexpected requestCount=" + item.requestCount + ", key=" + key)
            return
        }
        item.requestCount--
        val bitmap = item.bitmap
        val task = item.task
        if (debugEnabled) {
            Log2.info("releaseBitmap(), key=" + key + ", counter=" + item.requestCount + ", item.task=" + item.task + ", item.bitmap=" + bitmap)
        }
        if (item.requestCount == 0) {
            // The cancel only runs later through Clock.post, while the entry is removed right away
            // below. If the task finishes before the posted block runs, isRunning is false, and
            // onLoadTaskFinish finds no entry and releases the task's bitmap itself.
            if (task != null) {
                Log2.info("BitmapManager.releaseBitmap(), releasing bitmap that is being loaded, key=$key")

                // stop async task
                Clock.instance().post {
                    Log2.info("BitmapManager.releaseBitmap(), before taskCopy.cancel(), key=" + key + ", task.isRunning()=" + task.isRunning())
                    if (task.isRunning()) {
                        task.cancel()
                    }
                }
            }
            if (bitmap != null) {
                bitmap.release()
                if (debugEnabled) {
                    // Estimates 4 bytes per pixel in decimal megabytes with integer division:
                    // 1000x1000 gives 4, 400x400 gives 0.
                    Log2.info("bitmap released " + bitmap.width + "x" + bitmap.height + ", " + bitmap.width * bitmap.height * 4 / 1000 / 1000 + " MB, key=" + key)
                }
                item.bitmap = null
            }
            bitmaps.remove(key)
        }
    }

    /**
     * Null means the resource was never requested or no load is in progress.
     */
    fun getTask(resourceId: Int): BitmapLoadTask? {
        Clock.instance().checkThread()
        val key = resourceKey(resourceId)
        val item = bitmaps[key] ?: return null
        return item.task
    }

    fun getTaskByPath(path: String): BitmapLoadTask? {
        Clock.instance().checkThread()
        val key = path
        val item = bitmaps[key]
        if (item == null) {
            return null
        }
        return item.task
    }

    /**
     * Null means not requested or not loaded yet. A stored bitmap that is already released is
     * reported by throwing, after tagging the crash report with the key.
     */
    fun getBitmap(resourceId: Int): Bitmap2? {
        Clock.instance().checkThread()
        val key = resourceKey(resourceId)
        val item = bitmaps[key] ?: return null
        val bitmap = item.bitmap
        if (bitmap != null && bitmap.isReleased()) {
            CrashReporting.setKey("key", key)
            throw IllegalStateException("bitmap released")
        }
        return item.bitmap
    }

    /**
     * Same lookup for a path key, but without the released check that getBitmap makes.
     */
    fun getBitmapByPath(path: String): Bitmap2? {
        Clock.instance().checkThread()
        val key = path
        val item = bitmaps[key]
        if (item == null) {
            return null
        }
        return item.bitmap
    }

    val isDebugEnabled: Boolean
        get() = debugEnabled

    fun onLoadTaskFinish(task: BitmapLoadTask) {
        Clock.instance().checkThread()
        // The task's cacheKey must match the key used by requestResource or requestPath, or its
        // result is treated as unrequested.
        val key = task.cacheKey
        if (debugEnabled) {
            Log2.info("BitmapManager.onLoadTaskFinish(), key=" + key + ", task.cancelled=" + task.isCancelled())
        }
        val item = bitmaps.get(key)
        val bitmap = task.bitmap
        // A cancelled or failed task only clears item.task, and only when it is still the entry's
        // current task, so a newer task set by onLoadTaskStart is kept.
        if (task.isCancelled() || task.getError() != null) {
            // task was cancelled or failed
            item?.let { if (item.task === task) item.task = null }
            return
        }

        // task finished without error and was not cancelled
        if (bitmap == null) {
            // A successful task with no bitmap is reported but not thrown, and item.task is left
            // pointing at the finished task.
            CrashReporting.setKey("key", key)
            CrashReporting.report(IllegalStateException("bitmap is null, but BitmapLoadTask finished with no error"))
            return
        }
        if (bitmap.isReleased()) {
            CrashReporting.setKey("key", key)
            throw IllegalStateException("bitmap is released")
        }

        // No entry means every holder released the key while loading, so this bitmap is freed here
        // because no one else holds it.
        if (item == null) {
            // item has been removed
            // release task's bitmap
            bitmap.release()
            return
        }
        // Identity check so an older task that finishes after a newer one started does not clear
        // the newer task's reference.
        if (item.task === task) {
            item.task = null
        }

        // store result
        if (item.requestCount == 0) {
            // requestCount was decremented to zero while task was running
            // release task's bitmap
            bitmap.release()
            if (debugEnabled) {
                val released = item.bitmap ?: throw IllegalStateException("Required value was null.".toString())
                Log2.info("bitmap released " + released.width + "x" + released.height + ", " + released.width * released.height * 4 / 1000 / 1000 + " MB, key=" + key)
            }
            bitmaps.remove(key)
        } else {
            // a bitmap stored by an earlier load is no longer handed out, free it
            item.bitmap?.let { if (it !== bitmap) it.release() }
            item.bitmap = bitmap
        }
    }

    /**
     * Requires an entry for the task's key, so a request must come before the task starts;
     * otherwise it throws IllegalStateException. An earlier task reference is overwritten without
     * being cancelled.
     */
    fun onLoadTaskStart(task: BitmapLoadTask) {
        Clock.instance().checkThread()
        val key = task.cacheKey
        if (debugEnabled) {
            Log2.info("BitmapManager.onLoadTaskStart(), key=$key")
        }
        val item = bitmaps.get(key)
                ?: throw IllegalStateException("Required value was null.".toString())
        item.task = task
    }

    @JvmStatic
    fun resourceKey(resourceId: Int): String {
        // resourceId 42 gives "res:42". Paths share the same map, so a path equal to such a string
        // would share that entry.
        return "res:$resourceId"
    }

    fun releaseResource(resourceId: Int) {
        Clock.instance().checkThread()
        releaseByKey(resourceKey(resourceId))
    }

    fun releasePath(path: String) {
        Clock.instance().checkThread()
        releaseByKey(path)
    }

    /**
     * A new entry starts at 0 and is bumped to 1 here. This only counts and starts no load; each
     * call needs a matching releaseResource.
     */
    fun requestResource(resourceId: Int) {
        Clock.instance().checkThread()
        val key = resourceKey(resourceId)
        var item = bitmaps[key]
        if (item == null) {
            item = Item()
            bitmaps[key] = item
        }
        item.requestCount++
        if (debugEnabled) {
            Log2.info("requestBitmap(), resourceId=" + resourceId + ", counter=" + item.requestCount)
        }
    }

    fun requestPath(path: String) {
        Clock.instance().checkThread()
        val key = path
        var item = bitmaps[key]
        if (item == null) {
            item = Item()
            bitmaps[key] = item
        }
        item.requestCount++
        if (debugEnabled) {
            Log2.info("requestBitmap(), path=" + path + ", counter=" + item.requestCount)
        }
    }
}
