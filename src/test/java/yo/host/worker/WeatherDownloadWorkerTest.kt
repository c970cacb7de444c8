/*
 * Runs WeatherDownloadWorker by hand, without WorkManager, against the local weather server from
 * WithLocalServer. run builds WorkerParameters around a single-thread executor, with progress and
 * foreground updaters that throw if the worker calls them. It starts the worker, waits with
 * idleUntil for its future, and maps a cancelled future to null. The test then checks that a known
 * location id ends in success and that id 1 ends cancelled.
 */
package yo.host.worker

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.Data
import androidx.work.ForegroundUpdater
import androidx.work.ProgressUpdater
import androidx.work.ListenableWorker
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.UUID
import yo.activity.idleUntil
import yo.lib.mp.model.server.WithLocalServer
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class WeatherDownloadWorkerTest : WithLocalServer() {
    private fun run(input: Data): ListenableWorker.Result? {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val executor = Executors.newSingleThreadExecutor()
        // Tags are empty and the runtime extras are left at their defaults; the same executor
        // backs both the background work and the task executor.
        val params = WorkerParameters(UUID.randomUUID(), input, emptyList(), WorkerParameters.RuntimeExtras(), 1, 0,
            executor, WorkManagerTaskExecutor(executor), WorkerFactory.getDefaultWorkerFactory(),
            ProgressUpdater { _, _, _ -> throw UnsupportedOperationException() }, ForegroundUpdater { _, _, _ -> throw UnsupportedOperationException() })
        val future = WeatherDownloadWorker(context, params).startWork()
        idleUntil { future.isDone }
        // future.get() on a cancelled future throws CancellationException, so cancellation is
        // checked first and turned into null.
        return if (future.isCancelled) null else future.get()
    }

    @Test
    fun theWorkerLoadsTheWeatherOfItsLocationAndEndsWithTheDownload() {
        // Inputs differ only in locationId; requestId and clientItem stay fixed for both runs.
        val input = { locationId: String ->
            Data.Builder().putString("locationId", locationId).putString("requestId", "current")
                .putString("clientItem", "test").build()
        }
        // The local weather server answers: the work succeeds.
        assertEquals(ListenableWorker.Result.success(), run(input("2640729")))
        // A location that has no info is not downloaded: the work is cancelled.
        assertNull(run(input("1")))
    }
}
