package rs.lib.mp.task

import app.core.Clock

/**
 * A task that runs doRun on the default task scope and leaves its outcome in result; result is
 * null until doRun sets it.
 */
abstract class ResultTask<T> : CoroutineTask(Clock.getDefault()) {
    abstract val result: T?
}
