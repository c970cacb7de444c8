/*
 * Shows a rewarded video ad, falls back to an interstitial, and waits for a bounded time for
 * either to load. show() subscribes to the shared ad owners' events. It then either shows the
 * loaded video at once, or starts a one-second wait timer and requests loads. A load event or the
 * timer's limit leads to onShowAdvertising, which asks listeners to show the video or the
 * interstitial, or ends with result 4. The final outcome arrives through onFinish as a
 * FinishEvent: 1 or 2 when the video closes, depending on reward, and 3 when the interstitial
 * closes. isShowing and waitTimer together keep a second show or wait from starting.
 */
package yo.lib.mp.model.ad

import app.time.Timer
import app.core.Log2
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.EventDispatcher2
import rs.lib.mp.event.ObjectEventListener
import yo.lib.mp.model.YoModel

class RewardedVideoWithFallbackViewModel {
    val rewardedVideoOwner: RewardedVideoOwner
    val interstitialOwner: InterstitialOwner
    val onShowInterstitial = EventDispatcher2()
    val onShowRewardedVideo = EventDispatcher2()
    var onFinish = EventDispatcher()
    val onAdLoadWaitStarted = EventDispatcher()
    val onAdLoadWaitTick = EventDispatcher()
    val onAdLoadWaitFinished = EventDispatcher()

    private var isShowing = false

    private var waitedTime = 0
    private var waitTimer: Timer? = null
    private val onInterstitialClosed: ObjectEventListener<Any?>
    private val onVideoAdRewarded: ObjectEventListener<Any?>
    private val onVideoAdClosed: ObjectEventListener<Any?>
    private val onVideoAdLoaded: ObjectEventListener<Any?>
    private val onVideoAdLoadError: ObjectEventListener<Any?>
    private val onWaitTimerTick: ObjectEventListener<Timer>
    private var isTestingTimer = false
    private var isTestingVideoAdLoadFailed = false
    private var isInfiniteTimer = false

    /**
     * Counts whole ticks waited, since waitedTime is in milliseconds; for example, 3000 / 1000
     * gives 3.
     */
    val waitedSeconds: Int get() = (waitedTime.toLong() / LOAD_WAIT_TICK_INTERVAL).toInt()

    fun pause() {
        rewardedVideoOwner.pause()
    }

    fun resume() {
        rewardedVideoOwner.resume()
    }

    fun show() {
        registerListeners()
        showAd()
    }

    /**
     * Clears the state that onVideoLoadFinished checks, so late load events are ignored; listeners
     * stay registered until dispose or finish.
     */
    fun cancel() {
        stopTimer()
        isShowing = false
    }

    fun dispose() {
        stopTimer()
        unRegisterListeners()
        onAdLoadWaitStarted.removeAll()
        onAdLoadWaitFinished.removeAll()
    }

    private fun doOnWaitTimerTick() {
        onAdLoadWaitTick.dispatch(null)
    }

    /**
     * The owner's isRewarded flag picks the result code: 1 if rewarded, 2 if closed without
     * reward.
     */
    private fun handleVideoAdClosed() {
        unRegisterListeners()
        finish(RewardedVideoResult(if (rewardedVideoOwner.isRewarded) 1 else 2))
    }

    private fun log(message: String?) {
        Log2.log(LOG_TAG, message)
    }

    /**
     * Preference order is video, then interstitial, then result 4. The two show branches leave
     * listeners attached, so the later close events can still deliver the result.
     */
    private fun onShowAdvertising() {
        isShowing = false
        val videoLoaded = !isTestingVideoAdLoadFailed && rewardedVideoOwner.isLoaded
        log("onShowAdvertising: videoLoaded=$videoLoaded")
        if (videoLoaded) {
            onShowRewardedVideo.dispatch()
            return
        }
        if (interstitialOwner.isLoaded) {
            onShowInterstitial.dispatch()
            return
        }
        val result = RewardedVideoResult(4)
        finish(result)
    }

    /**
     * Load events matter only during an active wait. A load error still ends the wait early if the
     * interstitial is already loaded; otherwise the timer runs to its limit.
     */
    private fun onVideoLoadFinished(loaded: Boolean) {
        if (!isTestingTimer && !isTestingVideoAdLoadFailed) {
            if (!isShowing) return
            if (waitTimer == null) return
            if (loaded || interstitialOwner.isLoaded) {
                onWaitFinish()
            }
        }
    }

    /**
     * The timer is stopped first so it cannot tick again while the ad is chosen.
     */
    private fun onWaitFinish() {
        log("onWaitFinish")
        stopTimer()
        onAdLoadWaitFinished.dispatch(null)
        onShowAdvertising()
    }

    private fun registerListeners() {
        rewardedVideoOwner.onRewarded.add(onVideoAdRewarded)
        rewardedVideoOwner.onAdClosed.add(onVideoAdClosed)
        rewardedVideoOwner.onAdLoaded.add(onVideoAdLoaded)
        rewardedVideoOwner.onAdLoadError.add(onVideoAdLoadError)
        interstitialOwner.onClosed.add(onInterstitialClosed)
    }

    /**
     * The timer starts even when ads cannot be requested, so the wait still ends after
     * LOAD_WAIT_TIME and falls through to the fallback choice. The interstitial load is only
     * requested alongside a fresh video load.
     */
    private fun requestAdLoadAndWait() {
        log("requestAdLoadAndWait")
        onAdLoadWaitStarted.dispatch(null)
        startTimer()
        if (isTestingTimer || isTestingVideoAdLoadFailed || !YoModel.ad.canRequestAds) return
        if (!rewardedVideoOwner.isLoading) {
            rewardedVideoOwner.load()
            if (!interstitialOwner.isLoading && !interstitialOwner.isLoaded) {
                interstitialOwner.load()
            }
        }
    }

    private fun showAd() {
        // Calling show again before the previous show resolves throws IllegalStateException.
        check(!isShowing) { "Already showing" }
        if (isShowing) return
        isShowing = true
        val videoLoaded = !isTestingTimer && !isTestingVideoAdLoadFailed && rewardedVideoOwner.isLoaded
        log("showAd: videoLoaded=$videoLoaded, isLoading=${rewardedVideoOwner.isLoading}")
        if (videoLoaded) {
            onShowAdvertising()
        } else {
            if (waitTimer != null) {
                log("showAd: already waiting...")
                return
            }
            requestAdLoadAndWait()
        }
    }

    /**
     * Requires that no wait is running; a second call without stopTimer throws.
     */
    private fun startTimer() {
        log("startTimer")
        check(waitTimer == null) { "waitTimer NOT null" }
        waitedTime = 0
        val t = Timer(LOAD_WAIT_TICK_INTERVAL)
        t.onTick.add(onWaitTimerTick)
        t.start()
        waitTimer = t
    }

    /**
     * Safe to call with no timer; it also resets waitedTime, so waitedSeconds reads 0 afterwards.
     */
    private fun stopTimer() {
        log("stopTimer")
        waitTimer?.let {
            it.onTick.remove(onWaitTimerTick)
            it.stop()
        }
        waitedTime = 0
        waitTimer = null
    }

    private fun unRegisterListeners() {
        rewardedVideoOwner.onAdLoadError.remove(onVideoAdLoadError)
        rewardedVideoOwner.onRewarded.remove(onVideoAdRewarded)
        rewardedVideoOwner.onAdClosed.remove(onVideoAdClosed)
        rewardedVideoOwner.onAdLoaded.remove(onVideoAdLoaded)
        interstitialOwner.onClosed.remove(onInterstitialClosed)
    }

    /**
     * Only FinishEvent is dispatched by this class.
     */
    class Finish(var result: RewardedVideoResult) : Event(Event.defaultType())
    class FinishEvent(var result: RewardedVideoResult) : Event(Event.defaultType())

    /**
     * Listeners are detached before dispatching, so no further owner events reach this instance
     * after a result.
     */
    fun finish(result: RewardedVideoResult) {
        unRegisterListeners()
        onFinish.dispatch(FinishEvent(result))
    }

    /**
     * Listener objects are created once, so the same instances can be added in registerListeners
     * and removed later.
     */
    init {
        rewardedVideoOwner = YoModel.ad.rewardedVideoOwner
        interstitialOwner = YoModel.ad.interstitialOwner
        onInterstitialClosed = object : ObjectEventListener<Any?> {
            override fun onEvent(value: Any?) {
                finish(RewardedVideoResult(3))
            }
        }
        onVideoAdRewarded = object : ObjectEventListener<Any?> {
            override fun onEvent(value: Any?) {
                log("onVideoAdRewarded")
            }
        }
        onVideoAdClosed = object : ObjectEventListener<Any?> {
            override fun onEvent(value: Any?) {
                log("onVideoAdClosed")
                handleVideoAdClosed()
            }
        }
        onVideoAdLoaded = object : ObjectEventListener<Any?> {
            override fun onEvent(value: Any?) {
                log("onVideoAdLoaded")
                onVideoLoadFinished(true)
            }
        }
        onVideoAdLoadError = object : ObjectEventListener<Any?> {
            override fun onEvent(value: Any?) {
                log("onVideoAdLoadError")
                onVideoLoadFinished(false)
            }
        }
        // Each tick adds 1000 ms. Ticks 1 to 9 dispatch onAdLoadWaitTick, and the tenth reaches
        // 10000 and ends the wait instead. isInfiniteTimer keeps ticking indefinitely.
        onWaitTimerTick = object : ObjectEventListener<Timer> {
            override fun onEvent(value: Timer) {
                waitedTime += LOAD_WAIT_TICK_INTERVAL.toInt()
                log("onWaitTimerTick: ${waitedTime} of ${LOAD_WAIT_TIME}")
                if (!isInfiniteTimer && waitedTime >= LOAD_WAIT_TIME) {
                    onWaitFinish()
                    return
                }
                doOnWaitTimerTick()
            }
        }
    }

    companion object {
        const val LOAD_WAIT_TICK_INTERVAL = 1000L
        const val LOAD_WAIT_TIME = 10000L
        const val LOG_TAG = "RewardedAdsController"

        /**
         * Preloads both owners ahead of a show, only for free-license users and when ads may be
         * requested, skipping any owner already loading or loaded.
         */
        fun requestAdOwnersToLoad() {
            if (!YoModel.licenseManager.isFree()) return
            val ad = YoModel.ad
            if (!ad.canRequestAds) return
            val rewardedVideoOwner = ad.rewardedVideoOwner
            if (!rewardedVideoOwner.isLoading && !rewardedVideoOwner.isLoaded) {
                rewardedVideoOwner.load()
            }
            val interstitialOwner = ad.interstitialOwner
            if (!interstitialOwner.isLoading && !interstitialOwner.isLoaded) {
                interstitialOwner.load()
            }
        }
    }
}
