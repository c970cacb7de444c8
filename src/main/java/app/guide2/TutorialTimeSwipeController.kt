/*
 * Runs an on-screen tutorial that teaches the user to swipe through time and then return to live
 * time with the LIVE button. start() places a finger sprite, a swipe arrow, a description label
 * and a close button on the screen. It also subscribes to touch drag start and stop, moment
 * changes, layout changes and locale changes. Touch stops that moved the moment at least two hours
 * advance the steps, and the moment turning live in the LIVE step shows the final words. A timer
 * running about 60 times a second animates the arrow and finger and ends the tutorial after ten
 * idle seconds. cleanup() detaches what it added, fires eventSource once and then drops all its
 * listeners.
 */
package app.guide2

import app.flags.AppBuildInfo
import app.main.YoWindow
import i18n.Strings
import app.telemetry.CrashReporting
import app.time.Timer
import app.core.Clock
import app.core.Log2
import gl.particles.Vector2
import kotlin.math.min
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.ObjectEventListener
import app.ui4.PulseHighlight
import app.ui4.UiButton
import rs.lib.mp.pixi.TextureBitmap
import rs.lib.mp.time.Moment

/**
 * win supplies the GL screen and stage, the moment model, the tutorial atlas and the native UI; it
 * is internal so HintTask can reach the time bar.
 */
class TutorialTimeSwipeController(internal val win: YoWindow) {

    // States:
    // 1) swipe intro -> 2) swipe once more -> 3) live button
    // -> 4) final words -> 0 clean up
    private var state = 0

    /**
     * Set by start() and never cleared; cleanup() returns before touching the lateinit views while
     * it is false, since reading them unset would throw.
     */
    private var started = false
    /**
     * Counts accepted swipes: 0 before the first one, 1 after it.
     */
    private var stepCounter = 0
    /**
     * GMT millis of the moment at the last drag start; 0 means no drag was seen yet, so swipe
     * stops are ignored.
     */
    private var startTime: Long = 0

    private lateinit var fingerImage: TextureBitmap

    private lateinit var arrowMc: TextureBitmap

    private lateinit var descriptionLabel: UiButton

    private lateinit var closeButton: UiButton

    /**
     * Holds 1/density, so scale * density is 1 and scale * s * density reduces to s; with density
     * 2, scale is 0.5.
     */
    private var scale = 0.0f

    /**
     * Becomes 1 only when the idle deadline expires during steps 1 to 3.
     */
    var shownCount = 0
        private set

    /**
     * When true the timer is not started, the arrow alpha stays 1, the finger is frozen at phase
     * 0.7 and the label sits 5 density units higher.
     */
    private var compact = false
    private lateinit var timer: Timer

    /**
     * Origin for the finger animation's 4-second cycle.
     */
    private var startedAt: Long = 0
    private var done = false
    /**
     * Pushed 10 s ahead by resetDeadline on drags, swipes, moment changes and step changes;
     * updateTimer ends steps 1 to 3 once Clock.now() passes it.
     */
    private var deadline: Long = 0

    /**
     * When true, the first accepted swipe goes straight to the LIVE step instead of asking for a
     * second swipe.
     */
    private var skipped = false

    fun setSkipped(value: Boolean) {
        skipped = value
    }

    fun isSkipped(): Boolean {
        return skipped
    }

    /**
     * Fired with null once from cleanup(), just before its listeners are removed.
     */
    val eventSource = EventDispatcher(false)

    /**
     * Every moment change postpones the deadline; only in step 3 does reaching live time trigger
     * the final words.
     */
    private val timeListener = object : ObjectEventListener<Moment> {
        override fun onEvent(value: Moment) {
            resetDeadline()

            if (state == 3 && win.momentContext.momentModel.moment.isLive()) {
                showFinalStep()
            }
        }
    }

    /**
     * On a locale change, queues a HintTask on the GL thread's task queue instead of running it
     * here.
     */
    private val hintRunnable = {
        win.glThreadController.addTask(HintTask(this))
    }

    /**
     * At drag start the finger is hidden and the current moment's GMT becomes the baseline for
     * measuring the swipe.
     */
    private val hideFingerListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {

            resetDeadline()
            fingerImage.isVisible = false

            val moment = win.momentContext.momentModel.moment
            startTime = moment.computeGmt()
        }
    }

    private val swipeListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {

            resetDeadline()

            // A stop with no preceding drag start is ignored.
            if (startTime == 0L) return

            fingerImage.isVisible = true

            val moment = win.momentContext.momentModel.moment

            // Integer division truncates: a 7,199,999 ms move gives 1 hour and is rejected, and a
            // backward swipe gives a negative value, which is rejected too.
            val timeDiffHrs = (moment.gmt - startTime) / 3600000L

            val minHrs = 2f
            if (timeDiffHrs < minHrs) {
                return
            }

            // If we are skipping to the end
            // stepCounter can be 0.
            if (stepCounter >= 1 || isSkipped()) {
                // With the moment away from live, the touch listeners and arrow are removed and
                // the LIVE step begins; if it is already live there is no LIVE step to show, so
                // the error is logged and the tutorial ends.
                if (!moment.isLive()) {
                    detachListeners()
                    showSwipeStep()
                    return
                } else {
                    CrashReporting.logException(IllegalStateException("TutorialTimeSwipeController, live step missing"))
                    cleanup()
                    return
                }
            }

            // Only the first accepted swipe reaches here, and it moves to step 2.
            when (stepCounter) {
                0 -> {
                    /* Second part of the first step */

                    state = 2
                    resetDeadline()
                    updateDescription()
                    layoutHint()
                }
            }

            // After this increment the next accepted swipe takes the branch above.
            stepCounter++
        }
    }

    private val layoutListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            layoutHint()
        }
    }

    /**
     * done is set before cleanup so isDone() reports true after the user closes the tutorial.
     */
    private val closeListener = object : ObjectEventListener<UiButton> {
        override fun onEvent(value: UiButton) {
            setDone(true)
            cleanup()
        }
    }

    fun isDone(): Boolean {
        return done
    }

    private fun resetDeadline() {
        deadline = Clock.now() + 10000L
    }

    fun setDone(b: Boolean) {
        done = b
    }

    fun setCompact(value: Boolean) {
        compact = value
    }

    /**
     * A second call logs an error; if a step is still running it also warns and returns without
     * building new views.
     */
    fun start() {
        if (started) {
            CrashReporting.logException(IllegalStateException("TutorialTimeSwipeController start() for the second time"))
        }
        started = true
        if (state != 0) {
            Log2.warn("TutorialTimeSwipeController is running")
            return
        }
        val glHome = win.glView.screen
        val dc = win.glView.stage.uiManager
        val density = dc.getDensityScale()
        scale = 1f / density
        val atlas = checkNotNull(win.tutorialAtlas)
        fingerImage = atlas.requireImage("finger")
        // The pivot is given in texture pixels, and the 30-degree tilt lasts until showSwipeStep
        // straightens the finger.
        fingerImage.pivotX = 72f
        fingerImage.pivotY = 7f
        fingerImage.rotation = (Math.PI / 6).toFloat()
        fingerImage.scaleX = scale * density
        fingerImage.scaleY = scale * density
        glHome.addChild(fingerImage)
        arrowMc = atlas.requireImage("swipe_arrow")
        // Centering the pivot makes arrowMc.x the arrow's middle, so the negative scaleX for
        // right-to-left text mirrors it in place.
        arrowMc.pivotX = arrowMc.width / 2f
        arrowMc.scaleX = scale * density
        if (Strings.rtl) {
            arrowMc.scaleX = -arrowMc.scaleX
        }
        arrowMc.scaleY = scale * density
        glHome.addChild(arrowMc)
        descriptionLabel = UiButton()
        descriptionLabel.alphaKey = "alpha"
        descriptionLabel.colorKey = "color"
        descriptionLabel.isInteractive = false
        descriptionLabel.fontStyle = dc.requireRoot().mediumFontStyle
        descriptionLabel.setBounds(glHome.hudReadConflict)
        glHome.addChild(descriptionLabel)
        closeButton = UiButton()
        closeButton.name = "close-button"
        closeButton.initialize()
        // The close button is a square 50 density units on each side.
        val s = 50 * density
        closeButton.contentHeight = s
        closeButton.contentWidth = s
        glHome.addChild(closeButton)
        closeButton.onClick.addEventListener(closeListener)
        glHome.layoutChanged.addEventListener(layoutListener)
        // State 1 must be set before updateDescription so the intro text is chosen.
        state = 1

        resetDeadline()

        stepCounter = 0
        updateDescription()
        descriptionLabel.alpha = 0f
        descriptionLabel.setAlphaAnimated(1f)
        val touchController = win.glView.screen.landscapeController.touchController
        touchController.dragStartEvent.addEventListener(hideFingerListener)
        touchController.stopEvent.addEventListener(swipeListener)
        win.momentContext.momentModel.moment.onChange.addEventListener(timeListener)

        Strings.localeEvents.addListener(hintRunnable)

        layoutHint()

        startedAt = Clock.now()
        // 1000 / 60 is integer division, giving a 16 ms delay.
        timer = Timer(1000L / 60)
        timer.events.addEventListener(timerListener)
        // One immediate call positions the arrow even in compact mode, where the timer never
        // starts.
        updateTimer()
        if (!compact) {
            timer.start()
        }
    }

    fun stop() {
        cleanup()
    }

    private fun updateTimer() {
        val now = Clock.now()
        // State 4 is reached only through showFinalStep, which reset the timer to 3000 ms, so this
        // tick ends the tutorial after the final words.
        if (state == 4) {
            timer.stop()
            cleanup()
            return
        }
        // cleanup sets state to 0, so the arrow animation below is skipped on the same tick.
        if ((state == 1 || state == 2 || state == 3) && now > deadline) {
            // Deadline passed
            shownCount = 1
            cleanup()
        }
        if (state == 1 || state == 2) {
            animateArrow()
        }
    }

    private fun animateArrow() {
        val stage = win.glView.stage
        val dc = stage.uiManager
        val stageWidth = stage.width
        val density = dc.getDensityScale()
        // Triangle wave over one second: phase 0 or 1 gives alpha 1.0 and phase 0.5 gives 0.5, so
        // alpha swings between 0.5 and 1.
        var value = 0.5f + Math.abs(Clock.now() % 1000 / 1000f - 0.5f) * 2f * 0.5f
        if (compact) value = 1f
        arrowMc.alpha = value

        // Animate finger
        val t0 = Clock.now() - startedAt
        if (fingerImage.isVisible) {
            val period = 4000 // ms
            var s = 1f
            var x = 0f
            // tn is the position in a 4000 ms cycle; t0 = 1000 gives 0.25, and the moving branch
            // puts x a quarter of the way from sx to ex.
            var tn = Math.abs(t0 % period / period.toFloat())
            if (compact) tn = .7f
            // The finger travels from the arrow's left edge to its right edge, both shifted 20
            // density units right.
            val sx = arrowMc.x - arrowMc.width / 2 + 20 * density
            val ex = arrowMc.x + arrowMc.width / 2 + 20 * density
            val sy = arrowMc.y + arrowMc.height / 2
            // Before move
            when {
                // The finger holds pressed at 1.3 and shrinks to 1.0 by 0.1, moves until 0.7, then
                // grows back to 1.3; for example, tn 0.075 gives s = 1.3 - 0.5 * 0.3 = 1.15.
                tn < .05 -> {
                    s = 1.3f
                    x = sx
                }
                tn < .1 -> {
                    // Shrinking
                    s = 1.3f - (tn - .05f) / .05f * .3f
                    x = sx
                }
                tn < .7 -> {
                    // Moving
                    s = 1f
                    x = sx + (ex - sx) * (tn - .1f) / .6f
                }
                tn < .75 -> {
                    // Releasing
                    s = 1f + (tn - .7f) / .05f * .3f
                    x = ex
                }
                else -> {
                    s = 1.3f
                    x = ex
                }
            }
            if (Strings.rtl) {
                // Mirrors the path across the stage width for right-to-left text.
                x = stageWidth - x
            }
            fingerImage.x = x
            fingerImage.y = sy
            fingerImage.scaleX = scale * s * density
            fingerImage.scaleY = scale * s * density
        }
    }

    private fun updateDescription() {
        // States 0 and 4 fall through to the final words.
        val text = when (state) {
            1 -> Strings.localize("Swipe the screen to see weather changes over time")
            2 -> Strings.localize("And one more time")
            3 -> Strings.localize("Press the 'LIVE' button to return to current time")
            else -> Strings.localize("Watch weather with pleasure")
        }
        descriptionLabel.setText(text)
    }

    /**
     * Stops the LIVE pulse, removes the finger and marks the tutorial done, then fades the label
     * out over 1 s and restarts the timer at 3000 ms so its next tick ends the tutorial.
     */
    private fun showFinalStep() {
        val glHome = win.glView.screen
        val button = glHome.liveButtonController.button
        val alphaSkin = button.upSkin as PulseHighlight
        alphaSkin.stopHighlight()
        // requireParent expects the finger to still be attached here.
        fingerImage.requireParent().removeChild(fingerImage)
        done = true
        state = 4
        win.nativeUi.createSnackbar().run { setText(Strings.localize("Watch weather with pleasure")); show() }
        descriptionLabel.setAlphaAnimated(0f)
        descriptionLabel.setFadeDuration(1000L)
        layoutHint()
        timer.stop()
        timer.setDelay(3000L)
        timer.start()
    }

    /**
     * Enters step 3: the finger is straightened and set back to base scale, and the LIVE button
     * starts pulsing; layoutHint then moves the finger under that button.
     */
    private fun showSwipeStep() {
        val glHome = win.glView.screen
        val dc = win.glView.stage.uiManager
        val density = dc.getDensityScale()
        state = 3
        resetDeadline()
        fingerImage.rotation = 0f
        fingerImage.scaleX = scale * density
        fingerImage.scaleY = scale * density
        val button = glHome.liveButtonController.button
        val alphaSkin = button.upSkin as PulseHighlight
        alphaSkin.startHighlight()
        updateDescription()
        layoutHint()
    }

    /**
     * Each path calls this once: after the swipe handler calls it the state is 3, so cleanup does
     * not call it again, and requireParent would throw on an already removed arrow.
     */
    private fun detachListeners() {
        val touchController = win.glView.screen.landscapeController.touchController
        touchController.dragStartEvent.removeEventListener(hideFingerListener)
        touchController.stopEvent.removeEventListener(swipeListener)
        arrowMc.requireParent().removeChild(arrowMc)
    }

    /**
     * Stops the LIVE button pulse started in showSwipeStep.
     */
    private fun hideFingerImage() {
        val button = win.glView.screen.liveButtonController.button
        val alphaSkin = button.upSkin as PulseHighlight
        alphaSkin.stopHighlight()
    }

    private fun cleanup() {
        val oldState = state
        // State is reset even when start() never ran, so later timer ticks and listeners see no
        // active step.
        state = 0

        if (!started) return

        timer.stop()
        timer.events.removeEventListener(timerListener)

        win.glView.screen.layoutChanged.removeEventListener(layoutListener)

        // Which hooks are still attached depends on the step being left: touch listeners and arrow
        // in steps 1 and 2, the LIVE pulse in step 3.
        if (oldState == 1 || oldState == 2) {
            detachListeners()
        }

        if (oldState == 3) {
            hideFingerImage()
        }

        // Nullable parent checks allow for the finger having already been removed by
        // showFinalStep.
        fingerImage.parent?.removeChild(fingerImage)

        descriptionLabel.parent?.removeChild(descriptionLabel)

        closeButton.onClick.removeEventListener(closeListener)
        closeButton.parent?.removeChild(closeButton)

        win.momentContext.momentModel.moment.onChange.removeEventListener(timeListener)

        Strings.localeEvents.removeListener(hintRunnable)

        // Observers are told that the tutorial is over, then every listener on eventSource is
        // dropped, so they are not notified after cleanup.
        eventSource.fire(null)
        eventSource.removeAll()
    }

    /**
     * Declared after start() uses it; it is initialized during construction, before start() can
     * run.
     */
    private val timerListener = object : ObjectEventListener<Timer> {
        override fun onEvent(value: Timer) {
            updateTimer()
        }
    }

    private fun layoutHint() {
        val glWeatherView = win.glView
        val glHome = glWeatherView.screen
        val glStage = glWeatherView.stage
        val dc = glStage.uiManager
        val density: Float = dc.getDensityScale()
        val stageWidth = glStage.width
        val stageHeight = glStage.height
        var x = 0
        var y = 0
        val isPortrait = stageWidth < stageHeight
        if (state == 3) {
            // Finger
            val liveButtonController = glHome.liveButtonController
            // The mark point is 35 density units from the left in the LIVE container's parent
            // space at its bottom edge; it is converted through global space into the finger's
            // parent space and then moved 5 density units down.
            val yMarkOffset = 5f * density
            fingerImage.isVisible = true
            if (fingerImage.isVisible) {
                liveButtonController.container.validate()
                val markPoint = Vector2(35 * density, liveButtonController.container.y + liveButtonController.container.height)
                // If the LIVE container is detached, the label and close button keep their old
                // positions.
                if (liveButtonController.container.parent == null) return
                (liveButtonController.container.parent)!!.localToGlobal(markPoint, markPoint)
                val markPointLocal = fingerImage.requireParent().globalToLocal(markPoint)
                fingerImage.x = markPointLocal.components[0]
                fingerImage.y = markPointLocal.components[1] + yMarkOffset
            }
        }

        // Description
        descriptionLabel.revalidate()
        val label = checkNotNull(descriptionLabel.getLabel())
        label.setMaxWidth(min(stageWidth - 10 * density, 300 * density))
        descriptionLabel.invalidate()
        descriptionLabel.revalidate()
        when (state) {
            1, 2 -> {
                x = (stageWidth / 2 - descriptionLabel.width / 2).toInt()
                val hud = glHome.hud
                val lineHeight = checkNotNull(descriptionLabel.fontStyle).fontHeight()
                // The label goes below the HUD, or in landscape below the time bar with a gap of
                // 25 density units on tablets and 45 on phones.
                var ymin = hud.height.toInt()
                if (!isPortrait) {
                    val timeBar = glHome.timeBarController.getView()
                    if (AppBuildInfo.isTablet) {
                        ymin = (timeBar.y + timeBar.height).toInt()
                        ymin += (25 * density).toInt()
                    } else if (AppBuildInfo.isPhone) {
                        ymin = (timeBar.y + timeBar.height).toInt()
                        ymin += (45 * density).toInt()
                    }
                }
                y = ymin + lineHeight.toInt() + (5 * density).toInt()
                if (compact) {
                    y -= (5 * density).toInt()
                }
            }
            3 -> {
                // In step 3 the label goes under the finger in portrait and beside it in
                // landscape.
                x = (fingerImage.x - fingerImage.pivotX * fingerImage.scale).toInt()
                y = (fingerImage.y + fingerImage.height + 5 * density).toInt()
                if (!isPortrait) {
                    // Place beside the finger
                    x = (fingerImage.x - fingerImage.pivotX * fingerImage.scale + fingerImage.width).toInt()
                    y = fingerImage.y.toInt()
                }
            }
        }

        // The final comment keeps its position.
        if (state != 4) {
            y += (20 * density).toInt()
            descriptionLabel.x = x.toFloat()
            descriptionLabel.y = y.toFloat()
        }

        // Close
        closeButton.revalidate()
        // The close button overlaps the label's top-right corner, shifted left by a quarter of its
        // width and up by three quarters of its height.
        closeButton.x = x + descriptionLabel.width - closeButton.width / 4f
        closeButton.y = y - closeButton.height * 3f / 4f

        // The arrow sits 5 density units below the label, centered horizontally on the stage.
        y += (descriptionLabel.height + 5 * density).toInt()
        if (state == 1 || state == 2) {
            arrowMc.y = y.toFloat()
            arrowMc.x = stageWidth / 2f
            // Refreshes the arrow and finger at once so they follow the new layout.
            updateTimer()
        }
    }

    companion object
}

/**
 * Runs on the GL thread: it sets compact mode to match the done flag and resets the time bar view.
 */
private class HintTask(private val controller: TutorialTimeSwipeController) : () -> Unit {

    override fun invoke() {
        controller.setCompact(controller.isDone())
        controller.win.glView.screen.timeBarController.getView().reset()
    }
}
