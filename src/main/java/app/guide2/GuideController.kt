/*
 * Decides which onboarding, reminder or offer guide to show, and keeps a single current guide in
 * currentGuide by finishing any previous one when a new one starts. startFirstGuide runs once and
 * calls startNextGuide, which walks a fixed priority list of conditions and starts the first guide
 * that matches. Follow-up guides are chained through onFinish listeners: the location search leads
 * to a time swipe guide whose completion calls onFirstGuideCompleted, and the inspector guide
 * leads to showPendingGuide. Subclasses supply the intro, promo, sale and first-completion hooks.
 */
package app.guide2

import app.flags.AppBuildInfo
import app.main.YoWindow
import app.time.TimeUtils
import math.MathUtil
import app.core.Log2
import rs.lib.mp.event.ObjectEventListener
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.options.AdsSettings
import yo.lib.mp.model.options.EggHuntOptions
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.options.GeneralSettings
import yo.lib.mp.model.options.UiOptions
import app.telemetry.Analytics
import app.telemetry.CrashReporting

abstract class GuideController(val win: YoWindow) {
    /**
     * One-shot guards for startFirstGuide and startInspectorGuide.
     */
    private var isFirstGuideStarted = false
    private var isInspectorStarted = false
    /**
     * Read only by inspectorDoneListener.
     */
    private var isDisposed = false
    var currentGuide: Guide? = null

    /**
     * The listener is called when first tutorial is finished.
     */
    private val initialSwipeListener = object: ObjectEventListener<Any> {
        override fun onEvent(event: Any) {
            val guide = event as Guide
            val isFinishCanceled = guide.isCancelled
            guide.dismiss()
            // Captured before dismiss(); a cancelled location search ends the chain with no time
            // swipe guide.
            if (isFinishCanceled) return
            if (AppBuildInfo.shouldSkipGuides() || GeneralOptions.isTutorialComplete) return
            Log2.info("Initial TimeSwipeGuide()")

            val swipeGuide = TimeSwipeGuide(this@GuideController)
            swipeGuide.launchOnStart = true
            swipeGuide.onFinish.add(swipeDoneListener)
            startGuide(swipeGuide)
        }
    }
    /**
     * The listener is called when second tutorial about screen swipe is finished.
     */
    private val swipeDoneListener = object : ObjectEventListener<Any> {
        override fun onEvent(event: Any) {
            val guide = event as Guide
            val isFinishCanceled = guide.isCancelled
            guide.dismiss()
            if (isFinishCanceled) return
            // Only a swipe guide that finished without being cancelled reaches the subclass hook.
            onFirstGuideCompleted()
        }
    }
    private val inspectorDoneListener = object : ObjectEventListener<Any> {
        override fun onEvent(event: Any) {
            // A disposed controller means the inspector guide was interrupted before it
            // finished, so there is nothing to dismiss.
            if (isDisposed) {
                Log2.warn("Inspector tutorial was interrupted")
                return
            }
            val guide = event as Guide
            val finishCanceled = guide.isCancelled
            guide.dismiss()
            // Cleared before showPendingGuide so that startGuide does not finish this already
            // dismissed guide again.
            currentGuide = null
            if (finishCanceled) return
            showPendingGuide()
        }
    }

    fun startGuide(guide: Guide) {
        Log2.debug("GuideController", "startGuide: $guide")
        // A still-current guide is finished before the new one takes its place; currentGuide is
        // assigned before start2() so an onGuideFinish(guide) reached during start matches it.
        if (currentGuide != null) {
            Log2.warn("startGuide(), currentGuide is not null, value=$currentGuide, cancelled")
            currentGuide!!.finish()
        }
        currentGuide = guide
        guide.start2()
    }

    fun onGuideFinish(guide: Guide) {
        // Identity check: a late finish from a guide that startGuide has already replaced leaves
        // the newer currentGuide in place.
        if (currentGuide !== guide) return
        currentGuide = null
    }

    fun startFirstGuide() {
        // A second call throws IllegalStateException; the Boolean from startNextGuide is not used
        // here.
        check(!isFirstGuideStarted) { "startFirstGuide() called for the second time" }
        isFirstGuideStarted = true
        YoModel.ad.consentController
        if (YoModel.isFree) {
            AppBuildInfo.onFreeLaunch()
        }
        startNextGuide()
    }

    /**
     * Starts the first guide that applies. Returns true when a guide was started or guides are skipped.
     */
    private fun startNextGuide(): Boolean {
        // Checks run top to bottom, and the first match starts its guide and returns true, so
        // reordering blocks changes which guide wins; false means nothing applied. Without a fixed
        // home, only the location search can start.
        if (YoModel.locationManager.getFixedHomeId() == null) {
            val guide = InitialLocationSearchGuide(this)
            guide.onFinish.add(initialSwipeListener)
            startGuide(guide)
            return true
        }
        if(AppBuildInfo.shouldSkipGuides()) return true
        val now = TimeUtils.now()
        val options = GeneralOptions
        // A reminder is due only when the last screen swipe use is unset or more than 5184000000
        // before now, and the remind counter is at a milestone. Example: counter 3 with
        // MathUtil.isMilestone(3) false gives isMissed false and counter 4; a milestone value
        // gives true and leaves the counter unchanged.
        val isMissed = if(TimeUtils.isUnset(options.screenSwipeLastUseTimestamp) || (now - options.screenSwipeLastUseTimestamp) > 5184000000L) {
            if (MathUtil.isMilestone(options.screenSwipeGuideRemindCounter)) {
                true
            } else {
                options.screenSwipeGuideRemindCounter++
                false
            }
        } else false
        if (!options.isTutorialComplete || isMissed) {
            Log2.info("First TimeSwipeGuide()")
            if (isMissed) {
                Analytics.logEvent("screen_swipe_reminder", null)
            }
            val guide = TimeSwipeGuide(this)
            guide.swipeCompleted = isMissed
            guide.onFinish.add(swipeDoneListener)
            startGuide(guide)
            return true
        }
        val ui = UiOptions
        if (!ui.hud.isVisible && !options.isTutorialSwipeDownComplete) {
            val guide = SwipeDownGuide(this)
            guide.setStep(1)
            guide.launchOnStart = true
            startGuide(guide)
            return true
        }
        if (!options.isTutorialInspectorComplete && !UiOptions.Hud.inspector.isVisible) {
            startInspectorGuide()
            return true
        }

        if (showIntroGuide()) return true

        val model = YoModel
        val info = LocationInfoCollection.get(model.locationManager.resolveHomeId())
        // The egg hunt welcome needs a notable date at the home location's local time, fun
        // enabled, and the welcome not yet seen.
        if (info.isNotableDate(TimeUtils.getLocalTime(info.timeZone), 4)
            && options.haveFun.isEnabled
            && !EggHuntOptions.isWelcomeSeen) {
            startGuide(EggHuntGuide(this))
            return true
        }
        if (RadarButtonGuide.shouldShow) {
            startGuide(RadarButtonGuide(this))
            return true
        }
        if (LandscapeDiscoveryGuide.shouldShow) {
            startGuide(LandscapeDiscoveryGuide(this))
            return true
        }

        if (showPromoGuide()) return true

        if (SwipeDownGuide.isNeeded()) {
            startGuide(SwipeDownGuide(this))
            return true
        }

        val psiDisplayTimestamp = AdsSettings.INSTANCE.psiDisplayTimestamp
        // Example: psiDisplayTimestamp set 30000 before now gives 30000 < 60000, so the rating
        // guide waits; an unset timestamp never counts as recent.
        val isPsiDisplayedRecently = !TimeUtils.isUnset(psiDisplayTimestamp) && now - psiDisplayTimestamp < 60000L
        if (YoModel.isRateAvailable && options.isRateRequired() && YoModel.isFree
            && GeneralSettings.activitySessionCount >= 15
            && !isPsiDisplayedRecently) {
            startGuide(SingletonGuide(this))
            return true
        }

        // When a sale guide is started, the checks below are skipped.
        if (showSaleGuide()) return true
        if (model.licenseManager.isSaleMode && model.licenseManager.isFree() && !YoModel.billingModel.hasUserTriedIntroductorySubscription) {
            val time = TimeUtils.now()
            // The sale window restarts when lastSaleDate is 0 or more than 2592000000 old, which
            // resets the next offer launch count to 0 with delta 4. If the count then reads 0, any
            // session count passes and DirectGuide starts at once; -1 disables it.
            if (options.lastSaleDate == 0L || (options.lastSaleDate + 2592000000L) < time) {
                options.lastSaleDate = time
                options.setNextOfferLaunchCount("sale", 0)
                options.setOfferLaunchDelta("sale", 4)
            }
            val nextSessionCount = options.getNextOfferLaunchCount("sale")
            if (nextSessionCount != -1L && GeneralSettings.activitySessionCount >= nextSessionCount) {
                startGuide(DirectGuide(this))
                return true
            }
        }

        if (ReportWeatherGuide.shouldShow) {
            startGuide(ReportWeatherGuide(this))
            return true
        }

        return false
    }

    protected abstract fun showIntroGuide(): Boolean

    protected abstract fun onFirstGuideCompleted()

    protected abstract fun showSaleGuide(): Boolean

    protected abstract fun showPromoGuide(): Boolean

    /**
     * This is the default guide after the inspector tutorial, and subclasses may override it.
     */
    protected open fun showPendingGuide() {
        if (LandscapeDiscoveryGuide.shouldShow) {
            startGuide(LandscapeDiscoveryGuide(this))
        }
    }

    protected fun startInspectorGuide() {
        // A repeat call is reported to CrashReporting and ignored rather than thrown.
        if (isInspectorStarted) {
            CrashReporting.recordException(IllegalStateException("Inspector tutorial was already started"))
            return
        }
        isInspectorStarted = true
        val guide = InspectorTutorialGuide(this)
        guide.onFinish.add(inspectorDoneListener)
        startGuide(guide)
    }

    fun dispose() {
        // The flag is set before dismiss() so that inspectorDoneListener ignores any finish event
        // that arrives afterwards.
        isDisposed = true
        currentGuide?.dismiss()
        currentGuide = null
    }

    fun startHudGuide() {
        // Does nothing while a SwipeDownGuide is current; any other current guide is finished by
        // startGuide.
        if (currentGuide is SwipeDownGuide) return
        val guide = SwipeDownGuide(this)
        guide.setStep(1)
        guide.launchOnStart = true
        startGuide(guide)
    }
}
