/*
 * Holds the native splash ad and loads it through an ordered queue of ad providers. load() runs
 * one NativeSplashAdLoadTask with the current provider. On failure it advances the index
 * cyclically and retries until it comes back to the start index, then dispatches onLoadFinish with
 * the error code. The queue is built lazily and starts at the provider that last succeeded, as
 * remembered in GeneralSettings. Only one task is tracked in loadTask at a time.
 */
package yo.lib.mp.model.ad

import android.content.Context
import ads.AdLoadResult
import ads.AdProvider
import ads.NativeAd
import rs.lib.mp.ad.AdLoadError
import rs.lib.mp.event.EventDispatcher
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralSettings
import app.telemetry.CrashReporting

class NativeSplashAdOwner(val context: Context, val id: String) {
    private var loadTask: NativeSplashAdLoadTask? = null
    var isDisposing: Boolean = false
    var wasShown: Boolean = false
    var adProvider: AdProvider? = null
    var startAdProviderIndex = 0
    var currentAdProviderIndex = 0
    @JvmField
    var onLoadFinish = EventDispatcher()
    var ad: NativeAd? = null
    /**
     * Built on first access. If the joined provider ids differ from the stored ones, the
     * remembered good provider is forgotten. For example, queue [a,b,c] with last good b sets both
     * indices to 1.
     */
    private val adProviderQueue: Array<AdProvider> by lazy {
        val result = YoModel.ad.composeAdProviderQueue()
        val ids = result.joinToString(",") { provider: AdProvider -> provider.id }
        if (GeneralSettings.lastNativeProviders != ids) {
            GeneralSettings.lastNativeProviders = ids
            GeneralSettings.lastGoodNativeProviderId = null
        }
        val lastGoodNativeProvider = GeneralSettings.lastGoodNativeProviderId
        // Start from the provider that loaded an ad last time
        for (i in result.size - 1 downTo 0) {
            if (result[i].id == lastGoodNativeProvider) {
                startAdProviderIndex = i
                currentAdProviderIndex = i
            }
        }
        result
    }

    val currentAdProvider: AdProvider?
        get() = adProviderQueue[currentAdProviderIndex]

    val isLoading: Boolean
        get() = loadTask != null

    val isLoaded: Boolean
        get() = ad != null

    fun dispose() {
        isDisposing = true
    }

    fun load() {
        if (isDisposing) return
        if (!YoModel.ad.canRequestAds) {
            CrashReporting.instance.recordException(IllegalStateException("canRequestAds is false"))
            return
        }

        // Callers must check isLoading first; a second load while one is tracked throws
        // IllegalStateException.
        check(this.loadTask == null) { "loadTask is not null" }

        val loadTask = NativeSplashAdLoadTask(this)
        loadTask.onFinishSignal.add<Any?> {
            this.loadTask = null
            val error = loadTask.error as AdLoadError?
            val result = AdLoadResult()
            if (error != null) {
                result.errorCode = error.errorCode
                // With 3 providers starting at 1, failures move the index 1→2→0→1. Reaching 1
                // again stops the retries and dispatches the error.
                currentAdProviderIndex++
                if (currentAdProviderIndex > adProviderQueue.size - 1) currentAdProviderIndex = 0
                val retryLocal = currentAdProviderIndex != startAdProviderIndex
                if (retryLocal) {
                    if (YoModel.ad.canRequestAds) {
                        load()
                    }
                    return@add
                }
            }
            // Only a successful task updates the remembered provider; the dispatched result then
            // carries no errorCode.
            if (loadTask.isSuccess()) GeneralSettings.lastGoodNativeProviderId = currentAdProvider!!.id
            onLoadFinish.dispatchEvent(result)
        }
        // isLoading reports true from here until the finish handler clears this field.
        this.loadTask = loadTask
        loadTask.start()
    }

    fun onAdClicked() {
    }

    fun onAdClosed() {
        // Starts the next load after an ad is closed, unless one is already running.
        if (YoModel.ad.canRequestAds && !isLoading) {
            load()
        }
    }
}
