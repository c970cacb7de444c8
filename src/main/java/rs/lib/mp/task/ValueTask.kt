package rs.lib.mp.task

import app.core.Clock

/**
 * Runs [doRun] on a background coroutine and finishes on the task's thread; [result] gives the
 * value the run produced.
 */
abstract class ValueTask<T> : CoroutineTask(Clock.coroutineDispatcher()) {
    abstract val result: T
}
