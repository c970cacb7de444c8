package rs.lib.mp.task

/**
 * Loads a resource screen (its own load task), starting it if it is not running yet, and finishes
 * when the screen's load ends; whether the screen loaded is read from the screen itself.
 */
class ScreenLoadTask(screen: Task2) : TaskWatcher(screen) {
    init {
        name = "ScreenLoadTask"
    }
}
