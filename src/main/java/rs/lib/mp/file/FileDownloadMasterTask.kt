/*
 * Runs one file download as a composite task that looks in local directories before fetching
 * anything. configure supplies the url and directory before start. doInit checks the primary and
 * fallback directories and, if the file is missing, adds a single child download task. doFinish
 * reads that child's outcome, sets resultFile and calls the onResultReady hook. In debug builds a
 * shared map keyed by url warns when two tasks download the same url at once.
 */
package rs.lib.mp.file

import app.core.Clock
import app.core.DebugFlags
import app.core.Log2
import app.download.FileDownloadTask2
import app.download.TaskFactory
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.TaskEvent

open class FileDownloadMasterTask: CompositeTask() {
    fun interface DownloadTaskFactory {
        fun create(): FileDownloadMasterTask
    }
    /**
     * Captures the construction stack so the debug duplicate-download warning can show where both
     * tasks were created.
     */
    private val createTrace: java.lang.Exception
    /**
     * Stays null when the cache satisfied the request, which is how doFinish tells a cache hit
     * from a real download.
     */
    private var loadTask: FileDownloadTask2? = null
    lateinit var url: String
    lateinit var dir: FsFile
    /**
     * Consulted only when the file is missing from dir; downloads always go to dir.
     */
    var fallbackDir: FsFile? = null
    var manual: Boolean = false
    var resultFile: FsFile? = null
        private set

    init {
        val c = Clock.current()
        c.check()
        this.createTrace = java.lang.Exception()
        // Copied onto the child download task in doInit, so the child inherits retry-after-error
        // unless a caller changes this first.
        userCanRetryAfterError = true
    }


    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        DownloadTracker.removeTask(this)
        if (loadTask != null) {
            // Set even when the child failed, so it means a download was attempted, not that it
            // succeeded.
            wasDownloaded  = true
            if (loadTask!!.isSuccess()) {
                // A successful child must report a file; a null here throws IllegalStateException
                // instead of leaving resultFile empty.
                resultFile = checkNotNull(loadTask!!.resultFile)
                // Called only after a real download; a cache hit sets resultFile in loadFromCache
                // and finishes without this hook.
                this.onResultReady()
            }
        }
        if (DebugFlags.debug) {
            pendingDownloads.remove(url)
        }
    }

    var wasDownloaded = false
        private set

    open fun onResultReady() {

    }

    override fun doInit() {
        DownloadTracker.addTask(this)
        // A cached copy ends the task at once with resultFile already set and no child task
        // created.
        if (loadFromCache()) {
            this.done()
            return
        }

        if (DebugFlags.debug) {
            val url = this.url
            val pendingTask: FileDownloadMasterTask? = pendingDownloads.get(url)
            if (pendingTask != null) {
                Log2.warn("""
                        BETA. FileDownloadMasterTask.doStart(), file is already being downloaded
                        url=${url}, createTrace...
                        ${Log2.stackTraceOf(this.createTrace)}, pendingTask.createTrace...
                        ${Log2.stackTraceOf(pendingTask.createTrace)}
                        """.trimIndent())
            }
            // One entry per url; the entry is removed again in doFinish.
            pendingDownloads.put(url, this)
        }

        // The local shadows the field, which is assigned only after the child is added.
        val loadTask = TaskFactory.createFileDownload(url = this.url, destinationPath = this.dir.getPath())
        loadTask.manual = this.manual
        loadTask.userCanRetryAfterError = this.userCanRetryAfterError
        add(loadTask)
        this.loadTask = loadTask
    }

    /**
     * Must run before start, because doInit and toString read the lateinit url and dir and would
     * throw UninitializedPropertyAccessException.
     */
    fun configure(clientTask: DownloadParams) {
        this.url = clientTask.url
        this.dir = clientTask.dir
        this.name = "FileDownloadMasterTask, url=${this.url}"
    }

    companion object {
        private val pendingDownloads: HashMap<String, FileDownloadMasterTask> = HashMap<String, FileDownloadMasterTask>()
    }

    protected open fun loadFromCache(): Boolean {
        // The lookup name is PathUtils.getBaseName of the url, checked first under dir and then
        // under fallbackDir.
        val fileName = checkNotNull(PathUtils.getBaseName(this.url))
        val file = FsFile(this.dir.getPath(), fileName)
        if (file.exists()) {
            resultFile = file
            return true
        }
        if (this.fallbackDir != null) {
            val file = FsFile(this.fallbackDir!!.getPath(), fileName)
            if (file.exists()) {
                resultFile = file
                return true
            }
        }
        return false
    }

    override fun toString(): String {
        var resultUrl = this.url
        if (resultUrl.endsWith(".png") || resultUrl.endsWith(".jpg")) {
            resultUrl = resultUrl.substring(resultUrl.lastIndexOf("/") + 1)
        }
        return super.toString() + ", resource=$resultUrl"
    }

}
