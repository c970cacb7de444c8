package rs.lib.mp.task

import rs.lib.mp.event.ObjectEventListener

/**
 * Waits for a location's weather cache loading to end: finishes as soon as the given watcher
 * (a [CompositeTask] with isWatcher set, which runs while cache load tasks are in it) is idle.
 * Finishes at once when no cache load is running.
 */
class WeatherCacheWaitTask(private val watcher: CompositeTask) : Task2() {

    private val onWatcherFinish = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            threadController.invokeOnThread { watcherDone() }
        }
    }

    init {
        name = "WeatherCacheWaitTask"
    }

    override fun doStart() {
        if (!watcher.isRunning) {
            done()
            return
        }
        watcher.onFinishSignal.add(onWatcherFinish)
    }

    private fun watcherDone() {
        watcher.onFinishSignal.remove(onWatcherFinish)
        if (isFinished || isCancelled) return
        done()
    }

    override fun doCancel() {
        watcher.onFinishSignal.remove(onWatcherFinish)
    }
}
