/*
 * Runs a WorkManager job that loads current and forecast weather for one location and ends with
 * success, retry or cancellation. startWork first calls the subclass hook onStartWork, where a
 * location can be set, then hands the rest to Host.startLoading; the action it runs stores the
 * completer and calls checkWeather. checkWeather cancels the future when canCheckWeather refuses,
 * or else starts a composite load whose finish signal sets the result. Every way the future ends
 * passes through cancelAndFinish, which stops a running load before calling onWorkFinished.
 */
package yo.notification

import android.content.Context
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import app.image.Checks
import com.google.common.util.concurrent.ListenableFuture
import app.core.Action
import rs.lib.mp.task.Task2
import v4.Logger
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.task.CompositeTask
import app.startup.Host
import yo.host.worker.WorkerExecutors
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.weather.WeatherLoadTask
import yo.lib.mp.model.weather.WeatherRequest

abstract class AbstractWeatherUpdateWorker(
    private val myLogTag: String,
    appContext: Context,
    workerParams: WorkerParameters
) : ListenableWorker(appContext, workerParams) {
    /**
     * Set only when the Host action runs; both reads of it, in checkWeather and in the finish
     * listener, happen after that assignment.
     */
    private lateinit var myCompleter: CallbackToFutureAdapter.Completer<ListenableWorker.Result>
    private var location: Location? = null
    /**
     * Kept so cancelAndFinish can stop a load that is still running when the future ends.
     */
    private var loadTask: CompositeTask? = null

    protected open fun canCheckWeather(): Boolean = true

    protected fun setLocation(location: Location?) {
        this.location = location
    }

    override fun startWork(): ListenableFuture<ListenableWorker.Result> {
        onStartWork()
        val reason = if (inputData.getString("reason") != null) inputData.getString("reason") else "Unknown"
        Logger.infoFormat(myLogTag, "startWork: reason=%s", reason)
        val future = CallbackToFutureAdapter.getFuture(::launchWeatherUpdate)
        // Runs on every completion, including cancellation by WorkManager, so an unfinished load
        // is stopped and subclasses always see the final future; on the main thread, where the
        // load task and the model live.
        future.addListener({ cancelAndFinish(future) }, WorkerExecutors.getMainThreadExecutor())
        return future
    }

    protected abstract fun onWorkFinished(future: ListenableFuture<*>)
    protected abstract fun onStartWork()

    private fun checkWeather() {
        Logger.debug(myLogTag, "checkWeather")
        Checks.assertNull(loadTask, "Ouch!")
        if (!canCheckWeather()) {
            myCompleter.setCancelled()
            return
        }
        Checks.assertNotNull(location, "Location null")
        val location = location ?: return
        val weather = location.weather
        val current = weather.current
        val forecast = weather.forecast
        val task = CompositeTask()
        val request: WeatherRequest = current.createRequest()
        request.setIgnoreLocalCache(false)
        // Current and forecast loads go into one CompositeTask, so a single finish signal and a
        // single isSuccess cover both.
        task.add(WeatherLoadTask(request), false, "successive")
        val request2: WeatherRequest = forecast.createRequest()
        request2.setIgnoreLocalCache(false)
        task.add(WeatherLoadTask(request2), false, "successive")

        loadTask = task
        task.onFinishSignal.add(object : ObjectEventListener<Any?> {
            override fun onEvent(o: Any?) {
                var result = ListenableWorker.Result.success()
                // An unsuccessful load asks WorkManager to run the job again rather than report
                // failure; for example, if current loads but forecast fails, the result is
                // retry().
                if (!task.isSuccess) {
                    result = ListenableWorker.Result.retry()
                }
                myCompleter.set(result)
            }
        })
        task.start()
    }

    private fun launchWeatherUpdate(completer: CallbackToFutureAdapter.Completer<ListenableWorker.Result>): Any =
        Host.startLoading(object : Action {
            override fun run() {
                this@AbstractWeatherUpdateWorker.myCompleter = completer
                checkWeather()
            }
        })

    private fun cancelAndFinish(future: ListenableFuture<*>) {
        val task: CompositeTask? = loadTask
        // Removing the listeners before cancel keeps the cancelled load from setting a result on a
        // future that is already done; a finished task is left alone.
        if (task != null && !task.isFinished) {
            task.onFinishSignal.removeAll()
            task.cancel()
            loadTask = null
        }
        onWorkFinished(future)
    }

    companion object
}
