/*
 * Composite task that builds a landscape for one id through LandscapeFactory, runs the load as a
 * subtask and, when it finishes, installs the result into the view. Ids containing # are rejected
 * in the constructor after the id is recorded for crash reports. loadTask is held from doInit
 * until the finish callback handles it, and is then cleared.
 */
package landscape2

import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import app.telemetry.CrashReporting

class OpenLandscapeTask(
    landscapeNest: LandscapeView2,
    val landscapeId: String) : CompositeTask() {

    var replaceExisting = false
    private val nest: LandscapeView2 = landscapeNest
    private var loadTask: LandscapeTask? = null

    init {
        if (landscapeId.contains("#")) {
            CrashReporting.setStringKey("landscapeId", landscapeId)
            throw IllegalArgumentException("unexpected landscape id")
        }
        name = "OpenLandscapeTask, landscapeId=" + landscapeId
    }

    override fun doInit() {
        val loadTask = LandscapeFactory.create(nest.context, landscapeId)
        this.loadTask = loadTask

        // The callback is set before the subtask is added, so the finish is always observed.
        loadTask.onFinishCallback = loadListener
        add(loadTask)
    }

    private val loadListener: Task2.OnFinishCallback = object : Task2.OnFinishCallback {
        override fun onFinish(event: TaskEvent) {
            val task = loadTask
            // A missing loadTask is reported as a non-fatal exception and the finish is otherwise
            // ignored.
            if (task == null) {
                CrashReporting.setStringKey("landscapeId", landscapeId)
                CrashReporting.recordException(IllegalStateException("landscapeLoadTask is null"))
                return
            }
            // A cancelled load only clears the reference and leaves the view untouched.
            if (task.isCancelled()) {
                this@OpenLandscapeTask.loadTask = null
                return
            }

            val context = nest.context
            // The context is enabled only when replaceExisting is set and the load succeeded; in
            // every other case it is disabled.
            context.enabled = replaceExisting && task.isSuccess()
            var landscape: Landscape = task.landscape
            // The landscape is installed whether or not the load succeeded, then a frame is
            // requested so it gets drawn.
            nest.setLandscape(landscape)

            this@OpenLandscapeTask.loadTask = null

            context.renderer.requestFrame()

        }
    }

}
