package yo.host.worker

import android.content.Context
import android.util.Log
import androidx.work.Configuration
import androidx.work.WorkManager
import app.flags.AppBuildInfo

/**
 * Sets up the host's background work. The app's manifest does not carry WorkManager's own
 * start-up provider, so the host initializes WorkManager itself, once, when the host starts
 * loading and before any of its workers is enqueued.
 */
object HostWorkers {
    @JvmStatic
    fun schedule(context: Context) {
        // A second host load (or a process where WorkManager was set up already) keeps the first
        // configuration.
        if (WorkManager.isInitialized()) return
        // The app runs in its default process, named after its package: WorkManager runs work
        // only there, and ApplicationInfo.processName may be unset (as under Robolectric).
        val configuration = Configuration.Builder()
            .setDefaultProcessName(context.packageName)
            .setMinimumLoggingLevel(if (AppBuildInfo.debugEnabled) Log.DEBUG else Log.INFO)
            .build()
        WorkManager.initialize(context.applicationContext, configuration)
    }
}
