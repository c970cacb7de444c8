/*
 * Base for tasks that carry a byte array and run on the clock's dispatcher.
 */
package rs.lib.mp.file

import app.core.Clock
import rs.lib.mp.task.CoroutineTask

abstract class BinaryDataTask(val data: ByteArray) : CoroutineTask(Clock.dispatcher) {
}
