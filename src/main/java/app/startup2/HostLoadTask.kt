/*
 * Runs host startup as a composite task. A prior stage loads options and then appends the model
 * load and a Host.initWithModel step. Client id setup, worker scheduling and the user weather disk
 * load are added alongside. When the model step finishes, a listener initializes the model,
 * appends migration tasks and enqueues background workers.
 */
package app.startup2

import i18n.Strings
import app.migration.MigrationController
import app.startup.ClientIdTask
import app.startup.Host
import rs.lib.mp.RsError
import rs.lib.mp.task.CallbackTask
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.NoOpTask
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import v4.AppContext
import yo.host.worker.CheckShowcaseVersionWorker
import yo.host.worker.HostWorkers
import yo.host.worker.WeatherCachePurgeWorker
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.weather.cache.UserWeatherDiskLoadTask

class HostLoadTask : CompositeTask() {
    val appModel = AppModel()

    /**
     * Attached only to the Host.initWithModel step. A cancelled step throws, and
     * Host.model.initialize() throws if the model was already initialized.
     */
    private val loadTaskListener = object : Task2.OnFinishCallback {
        override fun onFinish(event: TaskEvent) {
            if (event.task.isCancelled()) {
                throw IllegalStateException("Host.LoadTask cancelled")
            }
            Host.model.initialize()
            addPostLoadTasks()
            CheckShowcaseVersionWorker.enqueuePeriodic(Host.context)
            WeatherCachePurgeWorker.enqueue(Host.context)
        }
    }

    /**
     * Migration tasks are grouped into one composite child, which is added to this task after
     * loading.
     */
    private fun addPostLoadTasks() {
        val postLoadTask = CompositeTask()
        MigrationController().addMigrationTasks(postLoadTask)
        add(postLoadTask)
    }

    override fun doChildFinish(childTask: Task2) {
        // Nothing to do when a child task finishes.
    }

    /**
     * Can run only once per process: initStarted lives in the companion object, so a second
     * HostLoadTask also throws here. On an app context init error, the task finishes with a
     * localized error and adds no children.
     */
    override fun doInit() {
        isCancellable = false
        if (initStarted) {
            throw IllegalStateException("HostLoadTask.doInit() already seen")
        }
        initStarted = true
        if (AppContext.initError != null) {
            val error = RsError("error", Strings.localized("Error"))
            errorFinish(error)
            return
        }
        val prior = CompositeTask()
        add(prior, true)

        val options = YoModel.options
        prior.addOrNot(options.loadTask, true)
        // Runs after the options load. It adds the model load and the Host.initWithModel step to
        // this task as successive children, starting the NoOpTask before those adds and marking it
        // done after them.
        prior.add(CallbackTask {
            val task = NoOpTask()
            task.start()
            add(task)
            addOrNot(YoModel.loadTask, false, "successive")
            val modelTask = CallbackTask { Host.initWithModel(appModel) }
            add(modelTask, false, "successive")
            modelTask.onFinishCallback = loadTaskListener
            task.done()
        }, true, "successive")

        val clientIdTask = ClientIdTask()
        add(clientIdTask)

        HostWorkers.schedule(AppContext.getInstance().getApplication())
        add(UserWeatherDiskLoadTask())
    }

    companion object {
        private var initStarted = false
    }
}
