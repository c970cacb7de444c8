package yo.lib.mp.model

import app.flags.AppBuildInfo
import app.flags.KeyValueStore
import app.telemetry.Preferences
import rs.lib.mp.event.EventDispatcher2
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent

/**
 * The app's remote configuration: typed readers over the remote config service, the rules the
 * app builds on its values, and the download of fresh values, at most once per
 * [DOWNLOAD_INTERVAL_MS] unless [DEBUG_NO_CACHE] is set. onChange fires after fresh values are
 * activated.
 */
class YoRemoteConfig(val service: Preferences) {
    val onChange = EventDispatcher2()

    /**
     * True once a download has succeeded on this install.
     */
    var wasDownloaded: Boolean = KeyValueStore.getBoolean(WAS_DOWNLOADED_KEY, false)
        private set

    private var downloadTask: Task2? = null

    /**
     * Starts a download when one is due and none is running.
     */
    fun start() {
        if (downloadTask != null || !isDownloadRequired()) return
        createDownloadTask().start()
    }

    fun isDownloadRequired(): Boolean {
        if (DEBUG_NO_CACHE) return true
        val last = KeyValueStore.getLong(LAST_DOWNLOAD_ATTEMPT_KEY, 0L)
        return System.currentTimeMillis() - last >= DOWNLOAD_INTERVAL_MS
    }

    /**
     * The attempt time is recorded when the task is made, so a failing server is not asked again
     * before the interval has passed. On success the fetched values are activated and onChange
     * fires.
     */
    fun createDownloadTask(): Task2 {
        KeyValueStore.putLong(LAST_DOWNLOAD_ATTEMPT_KEY, System.currentTimeMillis())
        val task = service.delay(if (DEBUG_NO_CACHE) 0L else DOWNLOAD_INTERVAL_MS)
        downloadTask = task
        task.onFinishCallback = object : Task2.OnFinishCallback {
            override fun onFinish(event: TaskEvent) {
                downloadTask = null
                if (!task.isSuccess) return
                service.clear()
                wasDownloaded = true
                KeyValueStore.putBoolean(WAS_DOWNLOADED_KEY, true)
                onChange.dispatch()
            }
        }
        return task
    }

    /**
     * Null when the key has no value; an empty string is a value.
     */
    fun getString(key: String): String? {
        return service.getString2(key)
    }

    fun requireString(key: String): String {
        return checkNotNull(getString(key)) { "remote config value missing, key=$key" }
    }

    fun getBoolean(key: String): Boolean {
        return service.getBoolean2(key)
    }

    fun getLongParameter(key: String): Long {
        return service.getLong2(key)
    }

    /**
     * Providers listed, comma-separated, under "background_limited_providers" may not be asked
     * for weather from the background.
     */
    fun isProviderLimitedInBackground(providerId: String?): Boolean {
        if (providerId == null) return false
        val list = getString("background_limited_providers") ?: return false
        return list.split(",").any { it.trim() == providerId }
    }

    fun isAggressiveBackgroundDownloadAllowed(): Boolean {
        return getBoolean("aggressive_background_download_allowed")
    }

    /**
     * How long after the last download the weather of the given request ("current" or
     * "forecast") is loaded again when the user comes back; -1 turns this off.
     */
    fun getWeatherDownloadOnUserEntranceTimeoutMs(requestId: String): Long {
        return getLongParameter("${requestId}_weather_download_on_user_entrance_timeout_ms")
    }

    val forecaRadarBaseUrl: String?
        get() = getString("foreca_radar_base_url")

    val medMaskPercent: Float
        get() = getLongParameter("med_mask_percent").toFloat()

    fun getReleaseVersionCode(): Long {
        return getLongParameter("release_version_code")
    }

    /**
     * True when the remote release is newer than the running build.
     */
    fun isNewReleaseAvailable(): Boolean {
        return getReleaseVersionCode() > AppBuildInfo.versionCode
    }

    fun getDiscountPercent(): Int {
        return getLongParameter("discount_percent").toInt()
    }

    fun getCanUnlockForRu(): Boolean {
        return getBoolean("can_unlock_for_ru")
    }

    /** Whether a RuStore promo event runs now; [getRustorePromoEventId] names it. */
    fun isRustorePromoEvent(): Boolean = getBoolean("rustore_promo_event")

    fun getRustorePromoEventId(): String? = getString("rustore_promo_event_id")

    fun toShowPostSplashInterstitial(): Boolean {
        return getBoolean("show_post_splash_interstitial")
    }

    companion object {
        /**
         * When set, every launch downloads afresh and the service's cache is bypassed.
         */
        @JvmField
        var DEBUG_NO_CACHE = false

        const val DOWNLOAD_INTERVAL_MS = 12 * 60 * 60 * 1000L
        private const val LAST_DOWNLOAD_ATTEMPT_KEY = "remoteConfigLastDownloadAttempt"
        private const val WAS_DOWNLOADED_KEY = "remoteConfigWasDownloaded"

        /**
         * Makes the next launch download again, whatever the interval.
         */
        @JvmStatic
        fun resetLastDownloadAttemptTimestamp() {
            KeyValueStore.remove(LAST_DOWNLOAD_ATTEMPT_KEY)
        }
    }
}
