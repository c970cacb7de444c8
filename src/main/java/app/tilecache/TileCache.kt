/*
 * Caches tile data in memory, with each tile stored under a string key built from its coordinates,
 * time moment, source and layer. Storing and reading are skipped while `isEnabled` is false.
 * Expiry works in two steps: `setInitTime` fixes when the current cache lifetime began, and
 * `clearWhenExpired` then either clears at once or starts a timer whose `ClearTimerListener` calls
 * `clearAndCancelTimer`. `removeMatching` takes a copy of the keys and hands them to a coroutine
 * task, which removes the tiles that match the filter.
 */
package app.tilecache

import app.cache.ConcurrentCache
import app.time.Timer
import app.log3.AppLog
import app.core.Clock
import radar.tiles.TileParams
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.task.CoroutineTask
import kotlinx.coroutines.CoroutineScope as TaskScope

object TileCache : TileStore {
	interface TileFilter {
		fun matches(tileData: TileData): Boolean
	}
	class ClearTimerListener : ObjectEventListener<Timer> {
		override fun onEvent(value: Timer) {
			clearAndCancelTimer()
		}
	}

	/**
	 * Works from a copy of the keys, so a key whose tile has already gone returns null and is
	 * skipped; each removal rebuilds the key from `tile.params` through `removeTile`.
	 */
	class ExpiredTileRemover(keys: Set<String>, condition: TileFilter, scope: TaskScope) : CoroutineTask(scope) {
		private val keys: Set<String>
		private val condition: TileFilter

		init {
			this.keys = keys
			this.condition = condition
		}

		override fun doRun() {
			val keys = keys
			val condition = condition
			var removeCount = 0
			for (key in keys) {
				val tile = cache[key]
				if (tile != null && condition.matches(tile)) {
					removeTile(tile.params)
					removeCount++
				}
			}
			AppLog.info("TileCacheImpl", "removed " + removeCount + " items")
		}
	}

	private var keepTime: Long = 0
	private var clearTimer: Timer? = null
	private val clearListener = ClearTimerListener()

	/**
	 * For example, x 3, y 5, zoom 7, timeMoment 100, source id s and layer l give "3_5_7_100_s_l";
	 * tiles that differ only in other fields share one entry.
	 */
	fun tileKey(tileParams: TileParams): String {
		return "" + tileParams.x + "_" + tileParams.y + "_" +
			tileParams.zoom + "_" + tileParams.timeMoment + "_" +
			tileParams.api.source.id + "_" + tileParams.api.layerId
	}

	override fun putTile(tile: TileData) {
		if (!isEnabled) return
		val key = tileKey(tile.params)
		cache.put(key, tile)
	}

	/**
	 * This does not check `isEnabled`, so a tile can still be removed while caching is off.
	 */
	override fun removeTile(tileParams: TileParams) {
		val key = tileKey(tileParams)
		cache.remove(key)
	}

	override fun getTile(params: TileParams): TileData? {
		if (!isEnabled) return null
		val key = tileKey(params)
		return cache[key]
	}

	val cache = ConcurrentCache<String, TileData>()

	/** While false (a debug switch) no tile is stored or served, so every tile is fetched anew. */
	var isEnabled = true
	private var initTime: Long = 0

	/**
	 * Nulling `clearTimer` and detaching the listener leaves no pending clear; with no timer this
	 * only logs.
	 */
	fun cancelClear() {
		AppLog.debug("TileCacheImpl", "cancelClear")
		val timer = clearTimer
		if (timer != null) {
			AppLog.debug("TileCacheImpl", "cancelClear: stopping timer")
			timer.stop()
			timer.event.removeEventListener(clearListener)
			clearTimer = null
		}
	}

	fun clearAndCancelTimer() {
		val tileCache = cache
		AppLog.debug("TileCacheImpl", "clearCacheAndCancelTimer: items=" + tileCache.size())
		// The timer is cancelled first, so a pending timer cannot fire later on a cache that has
		// already been cleared.
		cancelClear()
		tileCache.clear()
	}

	/**
	 * For example, with keepTime 600000 ms, initTime 1000 and now 301000, elapsed is 300000, so
	 * the timer is set for 300 sec. If elapsed is at least keepTime, the cache is cleared at once.
	 * If elapsed is not positive, the full keepTime is used.
	 */
	fun clearWhenExpired() {
		var elapsedTime = Clock.millis() - initTime
		var delayMs = keepTime - elapsedTime
		if (delayMs <= 0) {
			AppLog.debug("TileCacheImpl", "clearWhenExpired: clearing now ...")
			clearAndCancelTimer()
			return
		}
		if (elapsedTime > 0) {
			delayMs = keepTime - elapsedTime
		} else {
			delayMs = keepTime
		}
		AppLog.debug("TileCacheImpl", "clearWhenExpired: clear after " + delayMs / 1000 + " sec")
		clearTimer = Timer(delayMs, 1)
		clearTimer?.let {
			it.event.addEventListener(clearListener)
			it.start()
		}
	}

	fun getInitTime(): Long {
		return initTime
	}

	fun removeMatching(condition: TileFilter) {
		// The keys are copied so the background task walks a fixed set while the cache keeps
		// changing; with no keys, no task is started.
		val keysCopy = HashSet<String>(cache.keys())
		if (keysCopy.isEmpty()) {
			return
		}
		val scope = Clock.scope()
		ExpiredTileRemover(keysCopy, condition, scope).start()
	}

	/**
	 * The first call, while initTime is still 0, only stores the value. For example, with keepTime
	 * 600000, a previous 1000 and a new 500000, the gap of 499000 is inside keepTime, so initTime
	 * stays 1000. A larger gap clears the cache and starts a new lifetime.
	 */
	fun setInitTime(value: Long) {
		AppLog.debug("TileCacheImpl", "setInitTime: initTime=" + value + ", prev=" + this.initTime)
		if (this.initTime != 0L) {
			val validCache = value - this.initTime < keepTime
			AppLog.debug("TileCacheImpl", "setInitTime: cache valid=" + validCache)
			if (validCache) {
				return
			}
			clearAndCancelTimer()
		}
		initTime = value
	}

	fun setKeepTime(value: Long) {
		// The value is in milliseconds; the log shows it in seconds.
		AppLog.debug("TileCacheImpl", "setTileCacheKeepTime: " + (value / 1000))
		this.keepTime = value
	}

}
