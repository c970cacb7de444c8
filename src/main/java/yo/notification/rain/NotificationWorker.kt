/*
 * Runs the rain check as a WorkManager job: the check runs synchronously inside getFuture, the
 * future is completed with success, and the controller's running flag is cleared.
 */
package yo.notification.rain

import android.content.Context
import android.widget.Toast
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.google.common.util.concurrent.ListenableFuture
import app.core.DebugFlags
import v4.Logger
import app.rain.RainNotificationController
import app.startup.Host

internal class NotificationWorker(appContext: Context, workerParams: WorkerParameters) :
    ListenableWorker(appContext, workerParams) {
    private val rainState: RainNotificationController = Host.rainNotificationController

    override fun startWork(): ListenableFuture<ListenableWorker.Result> {
        Logger.info("RainCheckWorker", "startWork")
        if (DebugFlags.showRainCheckToast) {
            Toast.makeText(applicationContext, "Rain check ...", Toast.LENGTH_LONG).show()
        }
        val future: ListenableFuture<ListenableWorker.Result> = CallbackToFutureAdapter.getFuture(::runRainCheck)
        return future
    }

    /**
     * The result is set before the running flag is cleared, and success is reported whatever
     * checkForRain finds; the returned object only serves as the future's debug tag.
     */
    private fun runRainCheck(completer: CallbackToFutureAdapter.Completer<ListenableWorker.Result>): Any {
        rainState.checkForRain()
        completer.set(ListenableWorker.Result.success())
        rainState.setCheckRunning(false)
        return this
    }

    companion object
}
