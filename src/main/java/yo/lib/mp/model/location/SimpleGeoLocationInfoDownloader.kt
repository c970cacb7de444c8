/*
 * Resolves server location info for one pending location fix, waiting for network connectivity and
 * retrying after errors. download stores the fix as pending, subscribes to connectivity events and
 * starts a LocationInfoDownloadTask only when connected; otherwise onConnectionChange starts it
 * once the network returns. onTaskFinish passes a successful result to the geo location monitor
 * and calls finish, while an error starts the auto-repeater, whose callback runs retryDownload. A
 * non-null pendingLocation marks the downloader as busy until finish or cancel clears it.
 */
package yo.lib.mp.model.location

import app.download.NetworkMonitor
import location.monitor.LocationFix
import app.core.AutoRepeater as CycleController
import app.core.Log2
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.YoModel

class SimpleGeoLocationInfoDownloader : GeoLocationInfoDownloader() {
	private var locationInfoTask: LocationInfoDownloadTask? = null

	/**
	 * This location either wait to use or in use
	 */
	private var pendingLocation: LocationFix? = null

	/**
	 * Declared above autoRepeater because properties initialise in order and the repeater receives
	 * this lambda when it is constructed.
	 */
	private val onAutoRetryCallback = {
		Log2.i("SimpleLocationInfoDownloader.onRetry()")
		this.retryDownload()
	}

	private val autoRepeater: CycleController = CycleController(this.onAutoRetryCallback).apply {
		name = "SimpleLocationInfoDownloader"
		setEnabled(true)
	}

	/**
	 * Builds a fresh task for each attempt; the request narrows the coordinates to Float, and
	 * altitude and accuracy ride on the task so onTaskFinish can report them back.
	 */
	private fun createLocationInfoTask(location: LocationFix, manual: Boolean): LocationInfoDownloadTask {
		val request = ServerLocationInfoRequest(location.latitude.toFloat(), location.longitude.toFloat())
		request.clientItem = "iosApp"
		val task = LocationInfoDownloadTask(request)
		task.altitude = location.altitude
		task.accuracy = location.accuracy
		task.manual = manual
		task.name = "LocationInfoDownloadTask from SimpleLocationInfoDownloader"
		return task
	}

	/**
	 * Stops the retry cycle and connectivity listening, then clears pendingLocation so isPending
	 * turns false.
	 */
	private fun finish() {
		Log2.i("SimpleGeoLocationInfoDownloader.finish()")
		this.autoRepeater.stop()
		NetworkMonitor.events.unlisten(this::onConnectionChange)
		this.pendingLocation = null
	}

	override fun cancel() {
		this.locationInfoTask?.cancel()
		this.locationInfoTask = null
		this.finish()
	}

	/**
	 * Cancels only when a location is pending.
	 */
	override fun dispose() {
		if (this.isPending()) {
			this.cancel()
		}
	}

	override fun download(location: LocationFix, manual: Boolean) {
		Log2.i("SimpleLocationInfoDownloader.download(), (${location.latitude}, ${location.longitude})")
		this.pendingLocation = location
		NetworkMonitor.events.listen(this::onConnectionChange)
		// When offline, the fix stays pending and onConnectionChange starts the download once
		// connectivity returns.
		if (!NetworkMonitor.instance.isConnected()) return
		val locationInfoTask = createLocationInfoTask(location, manual)
		locationInfoTask.setOnFinishCallbackFun { this.onTaskFinish(it) }
		locationInfoTask.start()
		this.locationInfoTask = locationInfoTask
	}

	override fun getPendingLocation(): LocationFix? {
		return this.pendingLocation
	}

	override fun isPending(): Boolean {
		return this.pendingLocation != null
	}

	internal fun onConnectionChange() {
		if (GeoLocationMonitor.TRACE) {
			Log2.i("SimpleLocationInfoDownloader.onConnectionChange(), networkConnected=${NetworkMonitor.instance.isConnected()}")
		}
		// Both checks are needed: a reconnect after finish has cleared the pending location must
		// not start another download.
		if (NetworkMonitor.instance.isConnected() && this.isPending()) {
			this.retryDownload()
		}
	}

	internal fun onTaskFinish(event: TaskEvent?) {
		val task = checkNotNull(event).task as LocationInfoDownloadTask
		Log2.i("SimpleLocationInfoDownloader.onTaskFinish()")
		if (task.error != null) {
			Log2.i("error=" + task.error)
		}
		if (task.isCancelled) {
			Log2.i("cancelled")
		}
		// A task that is cancelled without an error neither finishes nor arms the repeater, so
		// pendingLocation stays set.
		if (task.isSuccess) {
			YoModel.locationManager.geoLocationMonitor.locationInfoKnown(
				task.request.latitude.toDouble(), task.request.longitude.toDouble(),
				task.altitude, task.accuracy, checkNotNull(task.info)
			)
			this.finish()
		}
		// Errors arm the auto-repeater, whose callback calls retryDownload(). A success calls
		// finish(), which stops a repeater started earlier.
		if (task.error != null) {
			this.autoRepeater.start()
		}
	}

	private fun retryDownload() {
		val locationInfoTask = this.locationInfoTask
		// A running task is cancelled before its replacement starts, so only the newest task is
		// held in locationInfoTask.
		if (locationInfoTask != null && locationInfoTask.isRunning()) {
			locationInfoTask.cancel()
		}
		// Needs a pending location and throws IllegalStateException without one; retried downloads
		// are never marked manual.
		checkNotNull(this.pendingLocation) { "pendingLocation is null" }
		val task = createLocationInfoTask(this.pendingLocation!!, false)
		task.setOnFinishCallbackFun { this.onTaskFinish(it) }
		task.start()
		this.locationInfoTask = task
	}
}
