package rs.lib.mp.task

import rs.lib.mp.event.Event

/**
 * Tells that a new task was launched; the task is given to the listeners.
 */
class NewTaskEvent(val task: Task2) : Event(TYPE) {
    companion object {
        const val TYPE = "newTask"
    }
}
