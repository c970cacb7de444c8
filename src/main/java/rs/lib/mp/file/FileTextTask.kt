/*
 * Abstract base for coroutine tasks that run on the clock's task thread and carry a file path and
 * its text.
 */
package rs.lib.mp.file

import app.core.Clock
import rs.lib.mp.task.CoroutineTask

abstract class FileTextTask(protected val path: String, protected val text: String): CoroutineTask(Clock.getTaskThread()) {

}
