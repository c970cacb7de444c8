/*
 * Runs the temperature check for the valrefen notification as a WorkManager job: the work is
 * handed to Host.startLoading, and when that runs the action, it stores the completer, optionally
 * shows a debug toast, performs the controller's check and completes with success.
 */
package yo.notification.valrefen

import android.content.Context
import android.widget.Toast
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.google.common.util.concurrent.ListenableFuture
import app.core.DebugFlags
import app.core.Action
import rs.lib.mp.task.Task2
import v4.Logger
import app.startup.Host
import yo.host.worker.WorkerExecutors

internal class NotificationWorker(appContext: Context, workerParams: WorkerParameters) :
    ListenableWorker(appContext, workerParams) {
    private lateinit var myCompleter: CallbackToFutureAdapter.Completer<ListenableWorker.Result>

    override fun startWork(): ListenableFuture<ListenableWorker.Result> {
        Logger.info("valrefen.NotificationWorker", "startWork")
        val future: ListenableFuture<ListenableWorker.Result> = CallbackToFutureAdapter.getFuture(::startCheck)
        future.addListener({ }, WorkerExecutors.getExecutor())
        return future
    }

    /**
     * Whatever Host.startLoading returns becomes the future's debug tag; the future stays pending
     * until the action runs, because only the action sets the completer.
     */
    private fun startCheck(completer: CallbackToFutureAdapter.Completer<ListenableWorker.Result>): Any? =
        Host.startLoading(object : Action {
            override fun run() {
                this@NotificationWorker.myCompleter = completer
                if (DebugFlags.showTemperatureCheckToast) {
                    Toast.makeText(applicationContext, "Tomorrow temperature check ...", Toast.LENGTH_LONG).show()
                }
                completeWork()
            }
        })

    /**
     * Success is set after the check returns, with no failure or retry path here.
     */
    private fun completeWork() {
        Host.valreFenNotificationController.performValreFenCheck()
        myCompleter.set(ListenableWorker.Result.success())
    }
}
