/*
 * Starts a single MoveLandscapesToPermittedStorageTask at a time and shows the progress callback
 * while it runs. On finish, it publishes a map from each key of the task's moveLandscapes to its
 * target file URI string, then calls onMigrationFinished.
 */
package pritavan

import app.core.Log2
import landscape.migration.MoveLandscapesToPermittedStorageTask
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.task.TaskEvent
import app.util2.AppInitializer

/**
 * Runs the migration of landscapes to storage and reports its progress and results.
 */
class LandscapeMigrationController {
    lateinit var onProgressVisibilityChanged: (Boolean) -> Unit

    lateinit var onMigrationFinished: () -> Unit

    var migrationResults: Map<String, String> = HashMap()

    private var task: MoveLandscapesToPermittedStorageTask? = null

    fun cancelMigration() {
        // Only detaches the finish listener and drops the reference, so neither the results nor
        // the progress-hiding callback arrive afterwards.
        if (task != null) {
            task?.onFinishSignal?.clear()
            this.task = null
        }
    }

    fun startMigration() {
        Log2.logDebug("LandscapeMigrationController", "migrateToStorage")
        // Starting again while a task is still held throws IllegalStateException.
        check(task == null) { "myTask is NOT null" }
        AppInitializer.flushLogs()
        onProgressVisibilityChanged.invoke(true)

        val task = MoveLandscapesToPermittedStorageTask()
        task.onFinishSignal.subscribe(object : ObjectEventListener<TaskEvent> {
            override fun onEvent(value: TaskEvent) {
                onProgressVisibilityChanged.invoke(false)

                migrationResults = task.moveLandscapes.mapValues { it.value.targetFile.uri.toString() }
                this@LandscapeMigrationController.task = null
                onMigrationFinished.invoke()
            }
        })
        // Assigned before start, so the finish handler's reset to null is always the last write.
        this.task = task
        task.start()
    }

}
