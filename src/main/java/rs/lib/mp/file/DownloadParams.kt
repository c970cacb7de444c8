/*
 * Represents one caller's download request, backed by a FileDownloadMasterTask that is shared per
 * URL through DownloadTracker. The master's progress, error and finish are mirrored onto this
 * task. doStart runs on the main thread and looks up or builds the master. It checks that the
 * master's directory matches, subscribes three listeners and starts the master if it is not
 * running; doFinish unsubscribes them. The finish listener copies wasDownloaded and resultFile,
 * then cancels, fails or completes this task to match the master.
 */
package rs.lib.mp.file

import app.core.Clock
import rs.lib.mp.event.Event
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent

open class DownloadParams(@JvmField val url: String, @JvmField val dir: FsFile) : Task2() {
    /**
     * Master task created in the [doStart] method. The task is hosted in the [DownloadTracker]
     * and can be shared by different DownloadParams.
     */
    var masterTask: FileDownloadMasterTask? = null

    @JvmField
    var manual = false

    @JvmField
    var extraLoadDir : FsFile? = null
    var resultFile: FsFile? = null
    /**
     * The path of the file on the local disk, prefixed with "file://" protocol.
     * Available after the task was started.
     */
    var localUrl: String? = null
        private set

    /**
     * Valid after the task finishes.
     */
    var wasDownloaded = false


    /**
     * Used only when DownloadTracker has no master for the URL; ZipDownloadTask swaps in a factory
     * for its own master type.
     */
    var builder: FileDownloadMasterTask.DownloadTaskFactory = FileDownloadMasterTask.DownloadTaskFactory { FileDownloadMasterTask() }

    private val onMasterProgress: ObjectEventListener<Event>
    private val onMasterError: (TaskEvent) -> Unit
    private val onMasterFinish: (TaskEvent) -> Unit

    init {
        Clock.mainThreadInstance.assertThread() // our task can be created only on the main thread
        onMasterProgress = object: ObjectEventListener<Event> {
            override fun onEvent(value: Event) {
                // Progress is always read from the master, so every request sharing it reports the
                // same units.
                val masterTask = this@DownloadParams.masterTask ?: throw IllegalStateException("Required value was null.")
                progress(masterTask.units, masterTask.totalUnits)
            }
        }
        onMasterError = { e -> retranslateOnError(e) }
        // wasDownloaded is copied before the cancel check, so it reflects the master even when
        // this task ends by cancelling.
        onMasterFinish = { _ ->
            val masterTask =masterTask?: throw IllegalStateException("Required value was null.")
            wasDownloaded = masterTask.wasDownloaded
            if (masterTask.isCancelled) cancel()
            else {
                val error = masterTask.error
                if (error != null) {
                    errorFinish(error)
                }
                else {
                    resultFile = masterTask.resultFile
                    done()
                }
            }
        }
    }

    override fun doFinish(e: TaskEvent) {
        // Detaching matters because the master can outlive this task and keep firing for other
        // requests.
        masterTask?.let { masterTask ->
            masterTask.onProgressSignal.removeListener(onMasterProgress)
            masterTask.onErrorSignal.remove(onMasterError)
            masterTask.onFinishSignal.remove(onMasterFinish)
        }
    }

    override fun doStart() {
        Clock.mainThreadInstance.assertThread()
        val name = PathUtils.getFileName(url) ?:throw IllegalStateException("Required value was null.")
        // Set from dir and the file name taken from url as soon as the task starts, before the
        // master has produced anything.
        localUrl = "file://" + FsFile(dir.getPath(), name).getPath()
        var masterTask = DownloadTracker.getTask(url)
        this.masterTask = masterTask
        if (masterTask == null) {
            masterTask = builder.create()
            // These settings reach only a newly built master; a shared master keeps whatever its
            // creator configured.
            masterTask.configure(this)
            masterTask.fallbackDir = extraLoadDir
            this.masterTask = masterTask
            masterTask.manual = manual
        }
        else {
            // A shared master that already failed has its stored error event relayed at once,
            // while a finished one without an error is rejected.
            if (masterTask.error != null) {
                val errorEvent = masterTask.errorEvent ?: throw IllegalStateException("errorEvent is null, error=${error}, task=$masterTask")
                retranslateOnError(errorEvent)
            }
            else if (masterTask.isFinished) throw IllegalStateException("masterTask is finished, url=${masterTask.url}")
        }
        // Every request sharing a master must use the same local directory, since the master's
        // result lives there.
        if (masterTask.dir.getPath() != dir.getPath()) throw IllegalStateException("cache paths mismatch, uri=$url, dir=$dir, masterTask.dir=${masterTask.dir}")
        masterTask.onProgressSignal.addListener(onMasterProgress)
        masterTask.onErrorSignal.add(onMasterError)
        masterTask.onFinishSignal.add(onMasterFinish)
        // A shared master that is already running is not restarted.
        if (!masterTask.isRunning) masterTask.start()
    }
}
