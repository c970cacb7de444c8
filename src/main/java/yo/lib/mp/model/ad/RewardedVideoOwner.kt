/*
 * Loads a rewarded video ad by rotating through an ordered queue of providers and reports outcomes
 * through the event dispatchers. load() asks the current provider for a loader, and completion
 * comes back through adLoadCallback. A failure records the code, may arrange a retry (when
 * connectivity returns, or through the auto-repeater) and moves on to the next provider. A success
 * remembers the provider in GeneralSettings. dispose() clears the listeners and stops pending
 * retries.
 */
package yo.lib.mp.model.ad

import app.core.AutoRepeater
import app.core.DebugFlags
import app.core.Log2
import ads.AdLoadCallback
import ads.AdProvider
import ads.RewardedAd
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.EventListener
import app.download.NetworkMonitor
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralSettings

abstract class RewardedVideoOwner(val id: String) {

    companion object {
        const val LOG_TAG = "RewardedVideoOwner"
    }

    /**
     * load() and dispose() switch it off; only the failure callback switches it on.
     */
    private val autoRepeaterToLoad = AutoRepeater { autoRepeatLoad() }
    var isLoading: Boolean = false
        private set
    var isRewarded: Boolean = false
        protected set
    var startAdProviderIndex = 0
    var currentAdProviderIndex = 0
    var rewardedAd: RewardedAd? = null
    /**
     * True while onConnectionChange is registered with NetworkMonitor, so that the listener is
     * removed exactly once.
     */
    var isWaitingForConnectionToLoad: Boolean = false
    /**
     * Code of the most recent failure; a later success does not reset it.
     */
    var lastLoadError = 0
        private set

    val onAdClosed = EventDispatcher()
    val onAdLoaded = EventDispatcher()
    val onAdLoadError = EventDispatcher()
    val onRewarded = EventDispatcher()
    /**
     * Same start-from-last-good logic as the native owner, keyed on the rewarded settings.
     */
    private val adProviderQueue: Array<AdProvider> by lazy {
            val result = YoModel.ad.composeAdProviderQueue()
            val ids = result.joinToString(",") { provider: AdProvider -> provider.id }
            if (GeneralSettings.lastRewardedProviders != ids) {
                GeneralSettings.lastRewardedProviders = ids
                GeneralSettings.lastGoodRewardedProviderId = null
            }
            val lastGoodRewardedProviderId = GeneralSettings.lastGoodRewardedProviderId
            // Start from the provider that loaded an ad last time
            for (i in result.size - 1 downTo 0) {
                if (result[i].id == lastGoodRewardedProviderId) {
                    startAdProviderIndex = i
                    currentAdProviderIndex = i
                }
            }
            result
        }

        fun dispose() {
            log("dispose")
            onAdClosed.removeAll()
            onAdLoaded.removeAll()
            onAdLoadError.removeAll()
            onRewarded.removeAll()
            // The listener is removed only if it was registered, as the flag records.
            if (isWaitingForConnectionToLoad) {
                isWaitingForConnectionToLoad = false
                NetworkMonitor.events.removeListener(onConnectionChange)
            }
            autoRepeaterToLoad.isActive = false
        }

        val currentAdProvider: AdProvider?
            get() {
                return adProviderQueue[currentAdProviderIndex]
            }

        val isLoaded: Boolean
            get() = rewardedAd != null
        fun load() {
            // Either failed check throws IllegalStateException.
            check(YoModel.ad.canRequestAds)
            check(!isLoading) { "Attempt to load while loading" }
            // A direct load replaces any pending retry, whether it waits for a connection or for
            // the auto-repeater.
            if (isWaitingForConnectionToLoad) {
                isWaitingForConnectionToLoad = false
                NetworkMonitor.events.removeListener(onConnectionChange)
            }
            autoRepeaterToLoad.isActive = false
            isLoading = true
            // adLoadCallback clears isLoading in both outcomes.
            currentAdProvider!!.createRewardedAdLoader(this.id, adLoadCallback)
        }

        private fun autoRepeatLoad() {
            Log2.i("RewardedVideoOwner.autoRepeatLoad(), autoRepeater.counter=" + autoRepeaterToLoad.counter)
            load()
        }

        protected fun log(message: String) {
            if (!DebugFlags.isDebug) return
            Log2.log(LOG_TAG, message)
        }

        fun pause() {
            log("pause")
        }

        fun resume() {
            log("resume")
        }

        private val adLoadCallback: AdLoadCallback = object : AdLoadCallback {
            override fun onRewardedAdFailedToLoad(errorCode: Int) {
                log("onRewardedVideoAdFailedToLoad: code=$errorCode")
                // isLoading is cleared before the listeners run, so a listener can call load()
                // again.
                lastLoadError = errorCode
                isLoading = false
                rewardedAd = null
                onAdLoadError.dispatchEvent(null)
                val networkMonitor = NetworkMonitor.instance
                // When offline, it waits for a connection. When online, code 0 always starts the
                // auto-repeater and code 2 starts it only while ads may be requested. Other codes,
                // such as 3, get no repeated retry.
                if (!networkMonitor.isConnected()) {
                    isWaitingForConnectionToLoad = true
                    NetworkMonitor.events.addListener(onConnectionChange)
                } else if (errorCode == 0) {
                    autoRepeaterToLoad.isActive = true
                } else if (errorCode == 2 && YoModel.ad
                        .canRequestAds
                ) {
                    autoRepeaterToLoad.isActive = true
                }
                if (errorCode == 0) {
                    log("Internal error")
                }
                if (errorCode == 2) {
                    log("Network error")
                }
                if (errorCode == 3) {
                    log("No fill")
                }
                // Tries the next provider at once until the index wraps back to the start. For
                // example, with 2 providers starting at 0, a failure on 0 tries 1, and a failure
                // on 1 wraps to 0 and stops.
                currentAdProviderIndex++
                if (currentAdProviderIndex > adProviderQueue.size - 1) currentAdProviderIndex = 0
                if (currentAdProviderIndex != startAdProviderIndex && YoModel.ad.canRequestAds) {
                    load()
                }
            }

            override fun onRewardedAdLoaded() {
                log("onRewardedVideoAdLoaded")
                isLoading = false
                // Remembered so that the next queue starts from this provider.
                GeneralSettings.lastGoodRewardedProviderId = currentAdProvider!!.id
                onAdLoaded.dispatchEvent(null)
            }
        }

        val onConnectionChange: EventListener = object : EventListener {
            override fun onEvent() {
                val networkMonitor = NetworkMonitor.instance
                if (networkMonitor.isConnected()) {
                    // Unregisters itself on the first connected event, so the reload is attempted
                    // only once.
                    NetworkMonitor.events.removeListener(this)
                    if (YoModel.ad.canRequestAds) {
                        load()
                    }
                }
            }
        }
}
