/*
 * Groups the save tasks launched by the weather cache, the options and the location repository
 * under one watcher composite task. Each launch marks its area in a shared Delta, which is created
 * lazily on the first launch. When the composite finishes, the Delta is sent through onSaveFinish
 * and then cleared. Call start to subscribe; whenVacant lets callers wait until no watched task is
 * running.
 */
package yo.lib.mp.model

import app.core.Clock
import app.core.Log2
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.EventDispatcher2
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.weather.WeatherManager

class YoModelSaveWatcher {

    /**
     * Collects the areas saved since the watcher last finished; it is null while nothing is
     * pending.
     */
    var delta: Delta? = null
        private set

    val onSaveFinish = EventDispatcher()
    val onOptionsSaveFinish = EventDispatcher2()

    private fun requestDelta(): Delta {
        var value = this.delta
        if (value == null) {
            value = Delta()
            this.delta = value
        }
        return value
    }

    /**
     * The finish handler relies on a pending delta, since every task added in start first calls
     * requestDelta.
     */
    private val watcherTask = CompositeTask().apply {
        isWatcher = true
        onFinishSignal.add<Any?> {
            val finishedDelta = checkNotNull(delta)
            onSaveFinish.dispatch(finishedDelta)
            delta = null
        }
    }

    fun start() {
        WeatherManager.getCache().onSaveTaskLaunch.add<TaskEvent> {
            requestDelta().weatherCache = true
            watcherTask.add(it.task)
        }
        YoModel.options.onSaveTaskLaunch.add<TaskEvent> {
            requestDelta().options = true
            val task = it.task
            watcherTask.add(task)
            // Options listeners hear about each options save on its own, apart from the combined
            // finish.
            task.onFinishSignal.addOnce<Any?> {
                onOptionsSaveFinish.dispatch()
            }
        }
        YoModel.locationManager.repository.writeTransactionTask.onStartSignal.add<TaskEvent> {
            requestDelta().locations = true
            watcherTask.add(it.task)
        }
    }

    // Runs onFinish once no save task is running
    fun whenVacant(onFinish: () -> Unit) {
        // onFinish is posted in both branches, so it runs the same way whether the watcher was
        // idle or busy.
        Clock.getInstance().post {
            Log2.i("YoModelSaveWatcher.isFinished()=" + watcherTask.isFinished())
            if (watcherTask.isFinished()) {
                Clock.getInstance().post(onFinish)
                return@post
            }
            watcherTask.onFinishSignal.addOnce<Any?> {
                Log2.i("YoModelSaveWatcher.onFinishSignal()")
                Clock.getInstance().post(onFinish)
            }
        }
    }

    class Delta {
        @JvmField
        var options = false

        @JvmField
        var locations = false

        @JvmField
        var weatherCache = false

        /**
         * Lists the set flags in a fixed order: options with weatherCache gives "options,
         * weatherCache", and no flags give an empty string.
         */
        override fun toString(): String {
            val list = ArrayList<String>()
            if (options) {
                list.add("options")
            }
            if (locations) {
                list.add("locations")
            }
            if (weatherCache) {
                list.add("weatherCache")
            }
            return list.joinToString(", ")
        }
    }
}
