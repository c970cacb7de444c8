/*
 * Loads one native splash ad for a NativeSplashAdOwner as a task. On start it can arm a timeout
 * timer, then it either asks the owner's current provider for a loader or finishes at once if the
 * owner already holds an unshown ad. A successful load is reported through the builder closure,
 * which calls done(). Load failures and the timeout end the task with an error, which the owner
 * reads on finish.
 */
package yo.lib.mp.model.ad

import app.time.Timer
import app.core.Log2
import app.ads.events.AdListener
import ads.AdLoader
import i18n.Strings
import rs.lib.mp.RsError
import rs.lib.mp.ad.AdLoadError
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import app.telemetry.Analytics

class NativeSplashAdLoadTask(internal val owner: NativeSplashAdOwner) : Task2() {
    /**
     * Zero disables the timeout. Any other value must be set before start(), because doStart and
     * doFinish both use it to decide whether timeoutTimer exists.
     */
    @JvmField
    var timeoutMs: Long = 0
    private lateinit var timeoutTimer: Timer
    private var adLoader: AdLoader? = null
    /**
     * Ends the task with an RsError rather than an AdLoadError and records the timeout as an
     * analytics event.
     */
    private val timeoutTick = ObjectEventListener { value: Timer ->
        errorFinish(RsError("timeout", Strings.get("Error")))
        val parameters: MutableMap<String, String?> = HashMap()
        parameters["result"] = "timeout"
        Analytics.instance.logEvent("post_splash_interstitial_load", parameters)
    }

    protected override fun doFinish(event: TaskEvent) {
        Log2.i("NativeSplashAdLoadTask.doFinish()")
        // Uses the same guard as doStart, because timeoutTimer is lateinit and exists only when
        // timeoutMs is non-zero.
        if(timeoutMs != 0L){
            timeoutTimer.eventDispatcher.removeEventListener(timeoutTick)
            timeoutTimer.stop()
        }
    }

    protected override fun doStart() {
        Log2.i("NativeSplashAdLoadTask.doStart()")
        if(timeoutMs != 0L){
            timeoutTimer = Timer(timeoutMs, 1)
            timeoutTimer.eventDispatcher.addEventListener(timeoutTick)
            timeoutTimer.start()
        }

        // Loads when the owner has no ad or its ad was already shown; otherwise the existing ad is
        // reused and the task succeeds at once.
        if (!owner.isLoaded || owner.wasShown) {
            // Success arrives through the closure, which stores the ad and calls done(); failures
            // and click/close events go through adListener.
            adLoader = owner.currentAdProvider!!.createAdLoader(owner.context, owner.id, adListener, NativeSplashAdLoadTaskDoStartBuilderClosure(this, owner.currentAdProvider!!))
            adLoader?.load()
        } else {
            done()
        }
    }

    override fun doCancel() {
    }

    private val adListener = object: AdListener() {
        override fun onAdClicked() {
            owner.onAdClicked()
        }

        override fun onAdClosed() {
            owner.onAdClosed()
        }

        override fun onAdFailedToLoad(errorCode: Int, internalMessage: String) {
            // Failures that arrive after a cancel or finish are dropped, so the task never
            // finishes twice.
            if(this@NativeSplashAdLoadTask.isCancelled()) return
            if (isFinished()) return
            Log2.e("Admob.native.onAdFailedToLoad(), errorCode=" + errorCode)
            // Wrapping the code lets the owner read errorCode from the task's error.
            val error = AdLoadError(errorCode)
            errorFinish(error)
        }
    }
}
