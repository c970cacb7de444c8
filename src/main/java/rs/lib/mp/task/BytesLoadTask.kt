package rs.lib.mp.task

import app.core.Clock

/**
 * Reads bytes in [doRun] on a background coroutine and finishes on the task's thread, with the
 * bytes read in [bytes] (null when nothing could be read).
 */
abstract class BytesLoadTask : CoroutineTask(Clock.coroutineDispatcher()) {
    abstract var bytes: ByteArray?
}
