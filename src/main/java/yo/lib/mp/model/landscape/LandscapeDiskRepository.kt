/*
 * Base for landscape storage where a landscape is a directory of files. Subclasses return tasks to
 * acquire an id, save text or bytes, and delete a landscape, and may return the inner delete task
 * for the last. The logTag given to the constructor labels that task's log lines.
 */
package yo.lib.mp.model.landscape

import app.core.Log2
import app.telemetry.CrashReporting
import kotlinx.coroutines.GlobalScope
import rs.lib.mp.file.FsFile
import rs.lib.mp.task.CoroutineTask
import rs.lib.mp.task.Task2

/**
 * A repository that stores landscape files in a file system.
 *
 * Landscape is a set of files that are stored in a directory.
 */
abstract class LandscapeDiskRepository(private val logTag: String) {
    abstract fun acquireNewId(): AcquireNewLandscapeIdTask
    abstract fun saveFile(id: String, fileName: String, text: String): Task2
    abstract fun saveFile(id: String, data: ByteArray, fileName: String, mimeType: String): Task2
    abstract fun deleteLandscape(landscapeId: String): Task2

    /**
     * Inner, so it can log with the outer logTag; its work runs in GlobalScope through
     * CoroutineTask.
     */
    protected inner class AsyncDeleteFileStorageLandscapeTask(val uri: String) : CoroutineTask(GlobalScope) {
        init {
            name = "delete $uri"
        }

        override fun doRun() {
            Log2.logToOutputs(logTag, "Deleting obsolete landscape, absolutePath=$uri")
            var isOk = FsFile(uri).delete()
            // A failed delete is reported to crash reporting but not thrown, so the task still
            // completes normally.
            if (!isOk) {
                CrashReporting.recordException(IllegalStateException("Delete of file or dir failed. absolutePath=$uri"))
            }
            Log2.logToOutputs(logTag, "Delete ok");
        }
    }
}
