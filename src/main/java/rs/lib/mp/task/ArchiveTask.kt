package rs.lib.mp.task

import app.core.Clock
import java.io.File

/**
 * Writes an archive in [doRun] on a background coroutine and finishes on the task's thread;
 * [resultFile] is the archive written (null when none was).
 */
abstract class ArchiveTask : CoroutineTask(Clock.coroutineDispatcher()) {
    abstract fun resultFile(): File?
}
