/*
 * Configures the shared weather-update worker for rain notifications: onStartWork marks a check as
 * running and supplies the controller's location, canCheckWeather gates the load on options,
 * timing, quiet hours and a remote flag, and onWorkFinished updates the controller from how the
 * future ended. The companion lets callers cancel the unique work named rain_check.
 */
package yo.notification.rain

import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import app.image.Checks
import com.google.common.util.concurrent.ListenableFuture
import futures.getOrNull
import v4.Logger
import v4.Trace
import app.options.NotificationOptions
import app.rain.RainNotificationController
import app.startup.Host
import androidx.work.WorkManager
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.YoRemoteConfig
import yo.notification.AbstractWeatherUpdateWorker

internal class WeatherUpdateWorker(appContext: Context, workerParams: WorkerParameters) :
    AbstractWeatherUpdateWorker(WORKER_TAG, appContext, workerParams) {
    private val rainState: RainNotificationController = Host.rainNotificationController
    private var remoteConfig: YoRemoteConfig = YoModel.remoteConfig

    override fun canCheckWeather(): Boolean = isRainCheckAllowed()

    override fun onWorkFinished(future: ListenableFuture<*>) {
        val cancelled = future.isCancelled
        val result = if (cancelled) null else future.getOrNull() as ListenableWorker.Result?
        Logger.info(WORKER_TAG, "onFinished: cancelled=" + cancelled + ", result=" + result)

        // The running flag stays set only while a retry is pending; success, failure and
        // cancellation all clear it, since any result other than retry() gives false.
        rainState.setCheckRunning(result == ListenableWorker.Result.retry())
        // it is a subject to retry
        if (result == ListenableWorker.Result.retry()) return

        if (result == null) {
            // no result means the work was cancelled
            return
        }
        // Only an explicit failure result is reported to the controller as a failed update.
        if (result == ListenableWorker.Result.failure()) {
            rainState.onWeatherUpdateFailed()
        }
    }

    override fun onStartWork() {
        Logger.debug(WORKER_TAG, "doOnStartWork")
        rainState.setCheckRunning(true)
        setLocation(rainState.getLocation())
    }

    /**
     * Checks run in order and stop at the first refusal, each logging its reason: disabled option
     * or suppressed trace, check not due, quiet hours, then the remote flag; a false return makes
     * the base worker cancel the future, so no weather request is made.
     */
    private fun isRainCheckAllowed(): Boolean {
        val enabled = NotificationOptions.rain.isEnabled && !Trace.suppressed
        Checks.assertTrue(enabled, "Ouch!")
        val isTimeForCheck: Boolean = rainState.isCheckNeeded()
        if (!enabled || !isTimeForCheck) {
            Logger.info(WORKER_TAG, "checkWeather: enabled=$enabled, isTimeForCheck=$isTimeForCheck. Cancelling ...")
            return false
        }
        if (rainState.isQuietHours()) {
            Logger.info(WORKER_TAG, "checkWeather: isSilenceTime=true. Cancelling ...")
            return false
        }

        if (!remoteConfig.getBoolean("rain_notification_checks_weather")) {
            Logger.info(WORKER_TAG, "checkWeather: weatherRequestsAllowed=false. Cancelling ...")
            return false
        }
        return true
    }

    companion object {
        private const val WORKER_TAG = "RainCheckWeatherUpdateWorker"

        @JvmStatic
        fun cancel(context: Context) {
            Logger.info(WORKER_TAG, "cancel")
            val workManager = WorkManager.getInstance(context)
            workManager.cancelUniqueWork("rain_check")
        }
    }
}
