/*
 * Deletes the cached folder of one landscape: the id is parsed to a short id, mapped to a cache
 * path and removed. A failed delete is reported to crash reporting with the folder path, and the
 * task does not throw.
 */
package landscape2

import app.core.Clock
import rs.lib.mp.file.FsFile
import rs.lib.mp.task.CoroutineTask
import rs.lib.mp.task.TaskEvent
import app.telemetry.CrashReporting
import yo.lib.mp.model.landscape.LandscapeServer

class LandscapeDeleteTask(private val landscapeId: String) : CoroutineTask(Clock.defaultContext()) {
    override fun doFinish(e: TaskEvent) {
    }

    override fun doRun() {
        val shortId = LandscapeServer.parseShortId(landscapeId)
        val path = LandscapeServer.resolveCachePath(shortId)
        val dir = FsFile(path)
        if (!dir.delete()) {
            val instance = CrashReporting
            instance.setStringKey("downloadDir", dir.getPath())
            instance.recordException(IllegalStateException("landscape delete failed"))
        }
    }
}
