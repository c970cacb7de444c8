package rs.lib.mp.task

/**
 * Waits for the model's load task (started here if nobody has started it yet) and finishes with
 * it; a model that has already loaded (no load task left) finishes it at once.
 */
class ModelLoadTask(modelLoadTask: Task2?) : TaskWatcher(modelLoadTask) {
    init {
        name = "ModelLoadTask"
    }
}
