/*
 * Listener that casts its event to TaskEvent and logs a fixed finish message. Any value that is
 * not a TaskEvent makes the cast throw.
 */
package app.debug

import app.core.Log2
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.task.TaskEvent

class PurgeTaskFinishListener internal constructor() : ObjectEventListener<Any?> {
  override fun onEvent(e: Any?) {
    onTaskFinished(e as TaskEvent)
  }

  fun onTaskFinished(value: TaskEvent) {
    Log2.info("FilePurgeManager.runningFileTasks.finish")
  }
}
