package app.loader

import kotlinx.coroutines.channels.SendChannel
import rs.lib.mp.task.TaskEvent

// Signals completion once the task finishes.
internal class ResumeOnTaskCompleteSecond(private val signal: SendChannel<Unit>) : (TaskEvent) -> Unit {
    /**
     * Ignores the event and fires the signal with Unit.
     */
    override fun invoke(it: TaskEvent) {
        signal.trySend(Unit)
    }
}
