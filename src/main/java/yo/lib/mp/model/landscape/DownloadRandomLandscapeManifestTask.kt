/*
 * Composite task that picks a random photo landscape from the server while avoiding repeats,
 * downloads its manifest and prepares the list of image files to fetch. doInit waits for the model
 * load task, then asks the randomise script for an id. onVistaLandscapeIdReady rejects the current
 * id or any history id and asks again up to three times. The chosen short id leads to the manifest
 * download and load. onManifestLoadDone then notifies the random controller and fills
 * downloadPairs. Each step runs as a child task added to this composite.
 */
package yo.lib.mp.model.landscape

import app.log3.AppLog
import kotlinx.serialization.json.jsonObject
import rs.lib.mp.RsError
import rs.lib.mp.file.DownloadParams
import rs.lib.mp.file.DownloadRequest
import rs.lib.mp.file.FilePurgeManager
import rs.lib.mp.file.FsFile
import rs.lib.mp.file.PathUtils
import rs.lib.mp.json.JsonDownloadTask
import rs.lib.mp.json.JsonUtils
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.YoModel

class DownloadRandomLandscapeManifestTask : CompositeTask() {
	var landscapeShortId: String? = null
	var manifest: LandscapeManifest? = null

	/**
	 * Counts repeat requests to the server. doInit resets it, so each run gets three.
	 */
	private var randomizeVistaLandscapeAttemptCount = 0
	private val downloadPairsList = ArrayList<DownloadRequest>()
	/**
	 * Read-only view of the list that onManifestLoadDone fills.
	 */
	val downloadPairs: List<DownloadRequest>
		get() = downloadPairsList

	init {
		name = "DownloadRandomLandscapeManifestTask"
	}

	private fun downloadManifest(shortId: String) {
		val path = LandscapeServer.resolvePhotoFileUrl(shortId, "landscape.ywlj")
		val downloadDir = FsFile(LandscapeServer.resolveCachePath(shortId))
		val downloadTask = DownloadParams(path, downloadDir)
		downloadTask.onFinishCallback = Task2.OnFinishCallback { e: TaskEvent ->
			if (!downloadTask.isSuccess) return@OnFinishCallback
			onManifestDownloadDone(checkNotNull(downloadTask.resultFile))
		}

		add(downloadTask)
	}

	private fun onLandscapeShortIdKnown(shortId: String) {
		AppLog.info("onLandscapeShortIdKnown(), shortId=$shortId")
		FilePurgeManager.addWatchedTask(this)
		landscapeShortId = shortId
		downloadManifest(shortId)
	}

	fun onManifestDownloadDone(resultFile: FsFile) {
		// The loader is given a file URL for the directory that holds the downloaded manifest.
		val loadTask = LandscapeManifestDiskLoadTask("file://" + PathUtils.getParentDirOrThrow(resultFile.getPath()))
		loadTask.onFinishSignal.add { e: TaskEvent ->
			if (!loadTask.isSuccess) {
				AppLog.info("onManifestLoadDone(), error=${loadTask.error}, isCancelled=${loadTask.isCancelled}")
				return@add
			}
			AppLog.info("DownloadRandomLandscapeManifestTask, onFinish(), landscapeShortId=$landscapeShortId")
			manifest = checkNotNull(loadTask.getResult())
			onManifestLoadDone()
		}
		add(loadTask)
	}

	internal fun onManifestLoadDone() {
		val controller = YoModel.landscapeManager.randomController
		val manifest = checkNotNull(manifest)
		val shortId = checkNotNull(landscapeShortId)
		// The controller learns the next id before the file list is built.
		controller.onNextReady(LandscapeServer.resolvePhotoLandscapeId(shortId))

		// Photo and mask are always fetched. Depth and parallax maps are added only when the
		// default view declares them. For example, a view with depthInfo but no parallaxInfo gives
		// three requests.
		val nameList = mutableListOf("photo.jpg", "mask.png")
		val defaultView = manifest.defaultView
		if (defaultView.depthInfo != null) {
			nameList.add("depth_map.jpg")
		}
		if (defaultView.parallaxInfo != null) {
			nameList.add("parallax_map.jpg")
		}
		val cacheDir = FsFile(LandscapeServer.resolveCachePath(shortId))
		// Clearing first stops a repeat call from adding duplicate requests.
		downloadPairsList.clear()

		for (i in nameList) {
			val fileUrl = LandscapeServer.resolvePhotoFileUrl(shortId, i)
			downloadPairsList.add(DownloadRequest(fileUrl, cacheDir))
		}
	}

	internal fun onVistaLandscapeIdReady(shortId: String) {
		AppLog.info("onVistaLandscapeIdReady(), shortId=$shortId")
		val controller = YoModel.landscapeManager.randomController
		val landscapeId = LandscapeServer.resolvePhotoLandscapeId(shortId)
		AppLog.info("onVistaLandscapeIdReady(), shortId=$shortId, currentId=${controller.currentId}")
		var isDup = landscapeId == controller.currentId
		if (isDup) {
			AppLog.info("current duplicate $landscapeId")
		}
		val historyList = controller.historyList
		if (!isDup) {
			for (h in historyList) {
				if (landscapeId == h) {
					AppLog.info("history duplicate $h")
					isDup = true
				}
			}
		}
		if (isDup) {
			// Example: while the counter is 0, 1 or 2, a duplicate asks the server again. At 3,
			// the first history entry is used, or the duplicate is accepted when history is empty.
			if (randomizeVistaLandscapeAttemptCount < 3) {
				// A full landscape id is passed here. The callee reduces it with getShortId.
				randomizeVistaLandscapeOnServer(landscapeId)
				randomizeVistaLandscapeAttemptCount++
				return
			}
			if (!historyList.isEmpty()) {
				val d = historyList[0]
				onLandscapeShortIdKnown(LandscapeServer.getShortId(d))
				return
			}
		}
		onLandscapeShortIdKnown(shortId)
	}

	private fun randomizeVistaLandscapeOnServer(shortId: String) {
		val controller = YoModel.landscapeManager.randomController
		var url = LandscapeServer.RANDOMISE_LANDSCAPE_SCRIPT_URL
		url = LandscapeServer.addBaseParams(url)
		AppLog.info("randomizeVistaLandscapeOnServer, url=$url")
		// The server receives the short form of the id to avoid, plus the controller counter.
		url += "&current=" + LandscapeServer.getShortId(shortId)
		url += "&counter=" + controller.counter

		val downloadTask = JsonDownloadTask(url)
		downloadTask.onFinishCallback = Task2.OnFinishCallback {
			AppLog.info("downloadTask.onFinishCallback(), success=${downloadTask.isSuccess}")
			if (!downloadTask.isSuccess) return@OnFinishCallback
			val json = checkNotNull(downloadTask.json)
			// This shortId shadows the parameter. A reply without "id" fails the whole task.
			val shortId = JsonUtils.getString(json.jsonObject, "id")
			if (shortId == null) {
				errorFinish(RsError("error", "shortId is null"))
				return@OnFinishCallback
			}
			onVistaLandscapeIdReady(shortId)
		}

		add(downloadTask)
	}

	override fun doInit() {
		randomizeVistaLandscapeAttemptCount = 0
		val loadTask = YoModel.loadTask
		// If the model load fails, no server request is made.
		Task2.whenFinished(loadTask) { isSuccess: Boolean ->
			if (!isSuccess) return@whenFinished
			val randomLandscapeController = YoModel.landscapeManager.randomController
			val randomCurrentId = randomLandscapeController.currentId
			randomizeVistaLandscapeOnServer(randomCurrentId)
		}
		addOrNot(loadTask)
	}
}
