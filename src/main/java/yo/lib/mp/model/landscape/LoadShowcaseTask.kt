/*
 * Loads the landscape showcase on the UI thread. It first waits for the repository's cached model.
 * If nothing is cached it downloads the full showcase; if the cache is stale or a check is forced,
 * it downloads only the version timestamp and fetches the full showcase only when that timestamp
 * differs. Successful results update the showcase model and the premium flags in
 * LandscapeInfoCollection, and the model is written out once when the task finishes. A companion
 * flag allows one instance to run at a time, and in debug builds a mock flag swaps both downloads
 * for a bundled asset file.
 */
package yo.lib.mp.model.landscape

import app.core.Clock
import app.core.DebugFlags
import app.core.Log2
import i18n.Strings
import rs.lib.mp.RsError
import rs.lib.mp.file.FileTaskFactory
import rs.lib.mp.file.TextFileTask
import rs.lib.mp.json.JsonDownloadTask
import rs.lib.mp.json.JsonUtils
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.NoOpTask
import rs.lib.mp.task.Task2 as Task
import rs.lib.mp.task.TaskEvent
import kotlinx.serialization.json.JsonObject
import app.telemetry.CrashReporting
import threading.checkUiThread
import yo.lib.mp.model.landscape.showcase.LandscapeShowcaseRepository
import yo.lib.mp.model.landscape.showcase.ServerShowcaseModel
import yo.lib.mp.model.landscape.showcase.ServerShowcaseVersionModel
import yo.lib.mp.model.landscape.showcase.ShowcaseResponseWrapper

class LoadShowcaseTask internal constructor(
    private val repository: LandscapeShowcaseRepository,
) : CompositeTask() {
    /**
     * When true in a debug build, both the version check and the full download read the bundled
     * asset file instead of the server.
     */
    private var isUsingMockShowcase = false
    /**
     * Set only after a matching version check or a successful download, so a failed or skipped run
     * leaves the stored data untouched.
     */
    private var isSaveRequired = false

    /**
     * If true, forces checking versions. False by default.
     */
    var forceVersionCheck = false

    /**
     * The companion-level guard makes a second task started before this one finishes throw
     * IllegalStateException.
     */
    override fun doInit() {
        checkUiThread()
        Log2.info(LOG_TAG, "RequestShowcaseTask.doInit(): forced=$forceVersionCheck")
        check(!ourAssertIsRunning) { "Already running" }
        ourAssertIsRunning = true
        read()
    }

    /**
     * The guard is cleared on every finish, including errors, so a later task can start.
     */
    override fun doFinish(e: TaskEvent) {
        ourAssertIsRunning = false
        if (isSaveRequired) {
            repository.writeAsync()
        }
        super.doFinish(e)
    }

    /**
     * If the model is not loaded yet, a NoOpTask child keeps this composite pending until the
     * cache read signals completion; afterRead runs before dummyTask.done(), so any download child
     * is added while the placeholder is still open.
     */
    internal fun read() {
        val model = repository.showcaseModel
        if (model.isLoaded) {
            Log2.info(LOG_TAG, "read: model already loaded from cache")
            afterRead()
            return
        }
        Log2.info(LOG_TAG, "read: waiting for cache load")
        val dummyTask = NoOpTask() // finished when the cache read is done
        repository.readShowcaseDatabase()
        repository.onReadShowcaseFinished.addOnce<Any?> {
            afterRead()
            dummyTask.done()
        }
        add(dummyTask, false, "successive")
    }

    /**
     * There are three outcomes: no cached model leads to a full download, a stale or forced check
     * leads to a version request, and otherwise nothing is added and nothing is saved.
     */
    private fun afterRead() {
        checkUiThread()
        val model = repository.showcaseModel
        if (!model.isLoaded) {
            downloadShowcase()
            return
        }
        if (model.isVersionCheckTimedOut || forceVersionCheck) {
            downloadShowcaseTimestamp()
            return
        }
    }

    /**
     * For example, if the server and local timestamps are equal, nothing is downloaded and only
     * versionCheckTimestamp moves to now, which restarts the staleness window.
     */
    private fun afterVersionDownload(versionTimestamp: String) {
        checkUiThread()
        val showcaseModel = repository.showcaseModel
        Log2.info(LOG_TAG, "afterVersionDownload: server=${versionTimestamp}, local=${showcaseModel.serverModel.versionTimestamp}")
        if (versionTimestamp != showcaseModel.serverModel.versionTimestamp) {
            downloadShowcase()
        } else {
            showcaseModel.versionCheckTimestamp = Clock.now()
            isSaveRequired = true
        }
    }

    /**
     * Both the raw JSON text and the parsed model go to the showcase model; the check time is
     * stamped so the next run can skip the version request.
     */
    internal fun afterDownload(wrapper: ShowcaseResponseWrapper) {
        checkUiThread()
        val model = repository.showcaseModel
        model.updateWithServerJson(wrapper.json, wrapper.serverShowcase)
        updateLandscapeServerInfos(wrapper.serverShowcase)

        model.versionCheckTimestamp = Clock.now()
        isSaveRequired = true
    }

    private fun downloadShowcaseTimestamp() {
        Log2.info(LOG_TAG, "downloadVersion")
        checkUiThread()
        val url = buildCheckVersionUrl()
        val t: Task
        if (isUsingMockShowcase && DebugFlags.isDebug) {
            val fileTask: TextFileTask =
                FileTaskFactory.newFileTask("assets://showcase/showcase.json")
            fileTask.onFinishSignal.add<Any?>(lambda@{
                // The result is handled later through Clock.threadController rather than inside
                // the finish signal itself.
                Clock.threadController.runLater { handleMockShowcaseVersionLoaded(fileTask) }
            })
            t = fileTask
        } else {
            val downloadTask = JsonDownloadTask(url)
            downloadTask.onFinishSignal.add<Any?> { handleDownloadFinish(downloadTask) }
            t = downloadTask
        }
        add(t, true)
    }

    /**
     * Missing text returns silently, so no follow-up step runs; a missing versionTimestamp throws
     * from checkNotNull.
     */
    internal fun handleMockShowcaseVersionLoaded(t: TextFileTask) {
        val text = t.text ?: return
        val json = JsonUtils.parseJson(text)
        val serverModel = ServerShowcaseVersionModel.fromJson(json)
        afterVersionDownload(checkNotNull(serverModel.versionTimestamp))
    }

    /**
     * A cancelled download is ignored. A transport error or a non-object body ends the task with
     * versionUpdateError; when the body parsed but is not a JSON object, the raw text is sent to
     * crash reporting first.
     */
    private fun handleDownloadFinish(t: JsonDownloadTask) {
        if (t.isCancelled) return
        val response = t.getJsonObject()
        var error: RsError? = null
        if (t.error != null || response == null) {
            error = RsError("versionUpdateError", Strings.get("Error"))
        }
        Log2.info(LOG_TAG, "downloadVersion: success=" + (error == null))
        if (error != null) {
            val json = t.json
            if (json != null) {
                if (json !is JsonObject) {
                    CrashReporting.setStringKey("json", t.text)
                    CrashReporting.recordException(IllegalStateException("Invalid json response"))
                }

            }

            errorFinish(error)
            return
        }
        val serverModel = ServerShowcaseVersionModel.fromJson(checkNotNull(response))
        afterVersionDownload(checkNotNull(serverModel.versionTimestamp))
    }

    private fun createShowcaseDownloadTask(): Task {
        if (isUsingMockShowcase && DebugFlags.isDebug) {
            val t: TextFileTask =
                FileTaskFactory.newFileTask("assets://showcase/showcase.json")
            t.onFinishSignal.add<Any?>(lambda@{
                Clock.threadController.runLater { handleMockShowcaseLoaded(t) }
            })
            return t
        }
        val t =
            JsonDownloadTask(LoadShowcaseTask.buildShowcaseUrl(), textResultNeeded = true)
        // This mirrors handleDownloadFinish but reports showcaseDownloadError and passes the full
        // showcase on to afterDownload.
        t.onFinishCallback = object : Task.OnFinishCallback {
            override fun onFinish(event: TaskEvent) {
                if (t.isCancelled) return
                val response = t.getJsonObject()
                var error: RsError? = null
                if (t.error != null || response == null) {
                    error = RsError("showcaseDownloadError", Strings.get("Error"))
                }
                Log2.info(LOG_TAG, "showcaseDownload: success=${error == null}")
                if (error != null) {
                    val json = t.json
                    if (json != null) {
                        if (json !is JsonObject) {
                            CrashReporting.setStringKey("json", t.text)
                            CrashReporting.recordException(IllegalStateException("Invalid json response"))
                        }
                    }
                    errorFinish(error)
                    return
                }
                val serverModel = ServerShowcaseModel.fromJson(checkNotNull(response))
                afterDownload(ShowcaseResponseWrapper(checkNotNull(t.text), serverModel))
            }
        }
        return t
    }

    private fun downloadShowcase() {
        checkUiThread()
        val t = createShowcaseDownloadTask()
        add(t)
    }

    internal fun handleMockShowcaseLoaded(t: TextFileTask) {
        val text = t.text ?: return
        val json = JsonUtils.parseJson(text)
        val serverShowcase = ServerShowcaseModel.fromJson(json)
        afterDownload(ShowcaseResponseWrapper(checkNotNull(t.text), serverShowcase))
    }

    /**
     * Each landscape's info is reused or created. In a premium group, unflagged landscapes at
     * index 0, 1 and 2 become false, true and true; in a non-premium group all three are false,
     * even one with isPremium = true.
     */
    private fun updateLandscapeServerInfos(serverShowcase: ServerShowcaseModel) {
        for (group in serverShowcase.groups) {
            group.landscapes.forEachIndexed { index, it ->
                val id = LandscapeServer.resolvePhotoLandscapeId(it.id.toString())
                val info = LandscapeInfoCollection.getOrNull(id) ?: LandscapeInfo(id = id)
                val serverInfo = info.serverInfo ?: ServerLandscapeInfo()
                // without an explicit flag, every landscape after the first one of a group is premium
                var isPremium = it.isPremium ?: (index > 0)
                if (!group.isPremium) isPremium = false
                serverInfo.setPremium(isPremium)
                info.serverInfo = serverInfo
                // Only a newly created info is registered; an existing entry stays the same object
                // and is updated in place.
                if (LandscapeInfoCollection.getOrNull(id) == null) {
                    LandscapeInfoCollection.put(info)
                }
                info.invalidateAll()
                info.apply()
            }
        }
    }

    companion object {
        const val LOG_TAG = "LoadShowcaseTask"

        @JvmField
        var ourShowcaseIntroductionVersionCode = 0
        private var ourAssertIsRunning = false

        fun buildCheckVersionUrl(): String {
            // This is the showcase URL with "?version_only=true" appended, which requests only the
            // version data.
            val url =
                StringBuilder(LandscapeServer.URL + "/api/showcase")
                    .append("?version_only=true").toString()
            return url
        }

        fun buildShowcaseUrl(): String {
            val url = StringBuilder(LandscapeServer.URL + "/api/showcase").toString()
            return url
        }
    }
}
