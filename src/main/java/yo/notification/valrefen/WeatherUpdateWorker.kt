/*
 * Configures the shared weather-update worker for the valrefen notification: it loads weather for
 * the controller's home location when isLeapCheckAllowed agrees and reports unsuccessful endings
 * back to the controller.
 */
package yo.notification.valrefen

import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.google.common.util.concurrent.ListenableFuture
import futures.getOrNull
import app.valrefen.ValreFenNotificationController
import v4.Logger
import app.startup.Host
import yo.notification.AbstractWeatherUpdateWorker

internal class WeatherUpdateWorker(appContext: Context, workerParams: WorkerParameters) :
    AbstractWeatherUpdateWorker(WORKER_TAG, appContext, workerParams) {
    private val leapState: ValreFenNotificationController = Host.valreFenNotificationController

    override fun canCheckWeather(): Boolean = leapState.isLeapCheckAllowed()

    /**
     * Anything other than success or retry reaches onWeatherUpdateFailed, including cancellation:
     * for example, canCheckWeather returning false cancels the future, the result is null, and the
     * controller is told the update failed.
     */
    override fun onWorkFinished(future: ListenableFuture<*>) {
        val cancelled = future.isCancelled
        val result = if (cancelled) null else future.getOrNull() as ListenableWorker.Result?
        Logger.info(WORKER_TAG, "onFinished: cancelled=" + cancelled + ", result=" + result)
        // it is a subject to retry
        if (result == ListenableWorker.Result.retry()) return
        if (result == ListenableWorker.Result.success()) {
            return
        }
        // failed or cancelled
        leapState.onWeatherUpdateFailed()
    }

    override fun onStartWork() {
        Logger.debug(WORKER_TAG, "doOnStartWork")
        setLocation(leapState.homeLocation)
    }

    companion object {
        private val WORKER_TAG = "ValreFenCheckWeatherUpdateWorker"
    }
}
