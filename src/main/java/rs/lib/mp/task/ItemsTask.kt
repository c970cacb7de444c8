package rs.lib.mp.task

import app.core.Clock

/**
 * Runs [doRun] on a background coroutine to prepare a list, then finishes on the task's thread,
 * where [taskItems] holds the prepared items.
 */
abstract class ItemsTask : CoroutineTask(Clock.coroutineDispatcher()) {
    abstract val taskItems: List<Any?>
}
