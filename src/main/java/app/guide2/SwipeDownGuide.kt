package app.guide2

import app.core.Clock
import rs.lib.mp.event.ObjectEventListener
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralOptions
import yo.lib.mp.model.options.UiOptions

/**
 * Runs the window's HUD swipe tutorial (the hidden HUD is brought back with a swipe down); when the
 * tutorial ends, the swipe-down tutorial is marked complete and the guide completes.
 */
class SwipeDownGuide(host: GuideController) : TimerGuide(host) {
    // The tutorial mode the HUD tutorial is forced into: 1 ends it after the first step.
    private var step = 0

    fun setStep(value: Int) {
        step = value
    }

    private val tutorialListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            model2.locationFeature.getFinishedEvent().removeListener(this)
            Clock.instance.post {
                if (isFinalized) return@post
                // Options are applied right after the flag is set so completion is persisted.
                GeneralOptions.isTutorialSwipeDownComplete = true
                YoModel.options.apply()
                complete()
            }
        }
    }

    override fun onLaunch() {
        model2.glThreadController.post {
            // The guide may be finalized before the GL thread runs this.
            if (isFinalized) return@post
            val tutorial = model2.locationFeature
            tutorial.setForcedMode(step)
            tutorial.getFinishedEvent().add(tutorialListener)
            tutorial.start()
        }
    }

    override fun onStart() {
        super.onStart()
        // A guide ended from outside (replaced or dismissed) takes the tutorial's views away too.
        model2.glThreadController.post {
            val tutorial = model2.locationFeature
            tutorial.getFinishedEvent().removeListener(tutorialListener)
            tutorial.stop()
        }
    }

    companion object {
        /** The HUD is hidden and the user has neither swiped it down nor finished this tutorial. */
        fun isNeeded(): Boolean {
            val options = GeneralOptions
            return !UiOptions.hud.isVisible && !options.wasHudSwipedDown && !options.isTutorialSwipeDownComplete
        }
    }
}
