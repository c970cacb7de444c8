/*
 * Downloads a JSON config and stores its root_domain in GeneralSettings.serverRootDomain. The file
 * name depends on the device language and the last home country. scheduleIfDue checks the fetch
 * policy, the time since the last scheduling and whether work tagged "ruConfig" is already
 * enqueued or running, and only then calls scheduleDownload, which enqueues network-constrained
 * unique work in debug builds only. startWork keeps the JsonDownloadTask in task so that onStopped
 * can cancel it, and maps the outcome to success, retry or failure.
 */
package yo.host.worker

import android.content.Context
import android.text.format.DateUtils
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import app.flags.AppBuildInfo
import app.time.TimeUtils
import com.google.common.util.concurrent.ListenableFuture
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import app.core.ActivityProvider.ActivityContext
import app.log3.AppLog
import app.core.Clock
import app.core.DebugFlags
import i18n.Strings
import rs.lib.mp.json.JsonDownloadTask
import rs.lib.mp.json.JsonUtils
import rs.lib.mp.net.HttpError
import rs.lib.mp.task.CompositeTask
import yo.lib.mp.model.options.GeneralSettings

/**
 * Downloads the ru config and stores the server root domain from it
 */
class RuConfigDownloadWorker(context: Context, params: WorkerParameters) : ListenableWorker(context, params) {
    /**
     * Holds the running download so onStopped can cancel it; it is set in startWork and cleared
     * after cancellation.
     */
    var task: CompositeTask? = null
    lateinit var completer: CallbackToFutureAdapter.Completer<Result>

    override fun onStopped() {
        AppLog.info("DownloadGeoLocationInfoWorker.onStopped()")
        Clock.dispatcher().post {
            // Runs on the Clock dispatcher; the task is cancelled only if still running, and the
            // reference is cleared in either case.
            task?.let {
                if (it.isRunning) {
                    it.cancel()
                }
                task = null
            }
        }
    }

    override fun startWork(): ListenableFuture<Result> {
        val future = CallbackToFutureAdapter.getFuture<Result> { completer ->
            AppLog.info("RuConfigDownloadWorker.startWork()")
            this@RuConfigDownloadWorker.completer = completer
            val languageCode = Locale.getDefault().language
            val isRuLocaleMode = Strings.normalizeLanguage(languageCode) == "ru"
            val homeLocationIsRu = GeneralSettings.lastHomeCountryCode == "ru"
            // For example, language "ru" with home country "us" picks ru_config_ru_locale.json,
            // and neither condition picks ru_config.json.
            val suffixPart: String =
                if (isRuLocaleMode && homeLocationIsRu) "ru_config_ru_locale_ru_home.json"
                else if (isRuLocaleMode) "ru_config_ru_locale.json"
                else if (homeLocationIsRu) "ru_config_ru_home.json"
                else "ru_config.json"
            val url = "https://config.weatherapp.example/" + suffixPart
            val jsonTask = JsonDownloadTask(url, false)
            task = jsonTask
            jsonTask.setOnFinishCallbackFun {
                // A cancelled download completes the future as cancelled rather than with a
                // Result.
                if (jsonTask.isCancelled) {
                    completer.setCancelled()
                    return@setOnFinishCallbackFun
                }
                val error = jsonTask.getError()
                // On error the work is retried with backoff, except an HTTP 404, which fails the
                // work. Only an HTTP 404 resets the stored root domain to its default.
                if (error != null) {
                    AppLog.info("RuConfigDownloadWorker, finish, error")
                    if (error is HttpError && error.code == 404) {
                        AppLog.info("File not found, rootDomain discarded to default")
                        GeneralSettings.serverRootDomain = null
                        completer.set(Result.failure())
                    } else {
                        completer.set(Result.retry())
                    }
                } else {
                    // success
                    AppLog.info("RuConfigDownloadWorker, finish, success")
                    // A missing root_domain stores null, the same value a 404 writes.
                    val rootDomain = JsonUtils.getString(jsonTask.getJsonObject(), "root_domain")
                    if (rootDomain != null) {
                        AppLog.info("ru_config detected domain: \"$rootDomain\"")
                    }
                    GeneralSettings.serverRootDomain = rootDomain
                    completer.set(Result.success())
                }
            }

            AppLog.info("RuConfigDownloadWorker.onStartJob(), before task.start()")
            jsonTask.start()
        }
        return future
    }


    companion object {
        fun scheduleDownload() {
            AppLog.info("RuConfigDownloadWorker.download(), scheduling...")
            val workManager = WorkManager.getInstance(ActivityContext.get())
             val data = Data.Builder().build()
             val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
             // The "ruConfig" tag is what isDownloadScheduled queries; retries back off
             // exponentially from 5 seconds, and the unique name with REPLACE keeps one request
             // queued.
             val request = OneTimeWorkRequestBuilder<RuConfigDownloadWorker>()
                     .setInputData(data)
                     .addTag("ruConfig")
                     .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 5000, TimeUnit.MILLISECONDS)
                     .setConstraints(constraints)
                     .build()
            if (AppBuildInfo.debug) {
                workManager.enqueueUniqueWork("download-ru-config", ExistingWorkPolicy.REPLACE, request)
            }
        }

        fun isDownloadScheduled(): Boolean {
            val workManager = WorkManager.getInstance(ActivityContext.get())
            val f = workManager.getWorkInfosByTag("ruConfig")
            // get() blocks the calling thread until WorkManager returns the work list; any entry
            // that is enqueued or running counts.
            return f.get().any {
                it.state == WorkInfo.State.RUNNING || it.state == WorkInfo.State.ENQUEUED
            }
        }

        fun scheduleIfDue() {
            /*
            Download is scheduled when the last one is older than
            1 hour on release and 1 minute on debug.
             */
            val languageCode = Locale.getDefault().language
            val isRuLocaleMode = Strings.normalizeLanguage(languageCode) == "ru"
            val fetchPolicy = GeneralSettings.ruConfigFetchPolicy
            // Policy "all" always qualifies, "ru_locale" qualifies only when the language
            // normalizes to "ru", and any other value never schedules.
            if (fetchPolicy == "all" || (fetchPolicy == "ru_locale" && isRuLocaleMode)) {
                val intervalMs = (if (DebugFlags.debug) 60 * 1000 else DateUtils.HOUR_IN_MILLIS).toLong()
                // abs treats a stored time far in the future as due too; on release, a last time
                // two hours ago gives 7200000 > 3600000, so it is due.
                if (abs(TimeUtils.now() - GeneralSettings.ruConfigLastDownloadGmt) > intervalMs) {
                    if (!isDownloadScheduled()) {
                        // The timestamp is written when the download is scheduled, not when it
                        // succeeds, so a failed download is not scheduled again here until the
                        // interval passes.
                        GeneralSettings.ruConfigLastDownloadGmt = TimeUtils.now()
                        scheduleDownload()
                    }
                }
            }
        }
    }
}
