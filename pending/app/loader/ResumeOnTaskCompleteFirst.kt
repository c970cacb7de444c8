package app.loader

import f4.f_2
import rs.lib.mp.task.TaskEvent

// Signals completion once the task finishes.
internal class ResumeOnTaskCompleteFirst(private val signal: f_2<Unit>) : (TaskEvent) -> Unit {
    /**
     * Ignores the event and fires the signal with Unit.
     */
    override fun invoke(it: TaskEvent) {
        signal.r(Unit)
    }
}
