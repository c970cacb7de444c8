/*
 * Schedules the next random landscape download through Android WorkManager as a single unique work
 * item, started after the given delay. When the debug flag is set, it uses a linear 10-second
 * backoff.
 */
package yo.lib.mp.model.landscape

import androidx.work.BackoffPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.WorkManager
import app.core.ActivityProvider
import app.core.Clock
import app.core.DebugFlags
import java.util.concurrent.TimeUnit
import yo.lib.mp.model.LandscapeManager

class AndroidRandomLandscapeController(landscapes: LandscapeManager) :
	RandomLandscapeController(landscapes) {
	override fun doScheduleNextDownload(delayMillis: Long) {
		Clock.instance().flush()
		val request = DownloadRandomLandscapeWorker.createRequestBuilder()
		if (DebugFlags.useLinearBackoff) {
			request.setBackoffCriteria(BackoffPolicy.LINEAR, 10, TimeUnit.SECONDS)
		}
		request
			.setInitialDelay(delayMillis, TimeUnit.MILLISECONDS)
		val workManager = WorkManager.getInstance(ActivityProvider.ActivityContext.getInstance())

		// REPLACE drops any pending download with the same unique name.
		workManager.beginUniqueWork(
			"random_landscape_download",
			ExistingWorkPolicy.REPLACE,
			request.build()
		).enqueue()
	}
}
