/*
 * Logs a fixed start message for a task event and ignores the event itself.
 */
package app.debug

import rs.lib.mp.task.TaskEvent
import v4.Logger

internal object PurgeTaskStartLogger : Function1<TaskEvent, Unit> {
  override fun invoke(task: TaskEvent) {
    Logger.info("FilePurgeManager.runningFileTasks.start")
  }
}
