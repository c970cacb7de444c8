/*
 * Runs the screen-swipe tutorial from model2.windowFeature on the GL thread and completes when the
 * tutorial reports back. swipeCompleted marks a reminder run: it is passed to setSkipped, enables
 * the reminder analytics events, and gates the remind counter. A finished tutorial is saved to
 * options before completion, while an unfinished one just completes.
 */
package app.guide2

import app.telemetry.Analytics
import app.core.Clock
import app.core.Log2
import rs.lib.mp.event.ObjectEventListener
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralOptions

class TimeSwipeGuide(host: GuideController) : TimerGuide(host) {

    var swipeCompleted = false

    private val tutorialListener = object : ObjectEventListener<Any?> {
        // Each step is posted to the clock in order, so the counter update runs before completion.
        // The counter rises only on a reminder run whose tutorial is done or was shown once.
        override fun onEvent(value: Any?) {
            val tutorial = model2.windowFeature
            Log2.i("onTimeSwipeTutorialFinish(), complete=${tutorial.isDone()}")
            Clock.instance.post {
                if (swipeCompleted && (tutorial.isDone() || tutorial.shownCount == 1)) {
                    GeneralOptions.screenSwipeGuideRemindCounter = GeneralOptions.screenSwipeGuideRemindCounter + 1
                }
            }
            if (!tutorial.isDone()) {
                Clock.instance.post {
                    complete()
                }
                return
            }
            Clock.instance.post {
                if (swipeCompleted) {
                    Analytics.logEvent("screen_swipe_reminder_complete", null)
                }
                // Applied before complete so the finished state is stored.
                GeneralOptions.isTutorialComplete = true
                YoModel.options.apply()
                complete()
            }
        }
    }

    override fun onLaunch() {
        // Fails early if the tutorial atlas is absent, since the tutorial draws from it.
        checkNotNull(model2.tutorialAtlas) { "win.tutorialAtlasTask is null" }
        if (swipeCompleted) {
            Analytics.logEvent("screen_swipe_reminder", null)
        }
        this.model2.glThreadController.post {
            if (isFinalized) return@post
            val tutorial = this.model2.windowFeature
            tutorial.setSkipped(this.swipeCompleted)
            // Added before start so the listener is in place when the tutorial begins.
            tutorial.eventSource.add(tutorialListener)
            tutorial.start()
        }
    }

    override fun onStart() {
        super.onStart()
        Analytics.logEvent("tutorial_complete", null)
    }

    override fun onEnable() {
        super.onEnable()
        Analytics.logEvent("tutorial_begin", null)
    }

}
