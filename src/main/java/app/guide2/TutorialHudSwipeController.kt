/*
 * Runs a two-step tutorial over the home screen's hud: an animated finger image and a text label
 * show the user how to collapse the hud by dragging it up and how to expand it again by tapping
 * the temperature. start() picks the first step from the hud's current state and subscribes to
 * hud, inspector, layout and ticker events. The hud expand listener advances SWIPE_DOWN to TAP or
 * TAP to SWIPE_DOWN, and finishes once both steps are done. The ticker drives the finger
 * animation, the pulsing folder alpha and the delayed close button. finish() detaches everything
 * and dispatches finishedEvent.
 */
package app.guide2

import animator.Interpolator
import app.flags.AppBuildInfo
import app.landscape.ui2.TemperatureIndicator
import app.main.YoWindow
import app.tablet.Hud
import app.telemetry.Analytics
import app.telemetry.CrashReporting
import app.time.Ticker
import app.timebar.TimeBar
import app.ui4.UiButton
import gl.particles.Vector2
import i18n.Strings
import kotlin.math.abs
import kotlin.math.absoluteValue
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.DisplayUtil
import app.core.Clock
import scene.InspectorFolder
import scene.MomentViewBase

/**
 * Controls the hud swipe tutorial - swipe hud down and swipe it up
 */
class TutorialHudSwipeController(private val window: YoWindow) {
    /**
     * Current step, SWIPE_DOWN or TAP; 0 until start() runs. startMode keeps the first step so the
     * listener knows when the second one is done.
     */
    private var mode = 0
    private var startMode = 0
    /**
     * Value 1 makes start() begin with TAP and lets TAP finish on expand whatever the start step
     * was; 0 also allows the delayed close button at start. Only takes effect if set before
     * start().
     */
    private var forcedMode = 0
    private var finished = false
    private lateinit var fingerImage: DisplayObjectContainer
    private lateinit var descriptionLabel: UiButton
    private lateinit var closeButton: UiButton
    private var fingerScale = 0f
    private lateinit var hud: Hud
    private lateinit var inspectorFolder: InspectorFolder
    private lateinit var inspector: MomentViewBase
    private lateinit var indicator: TemperatureIndicator
    private lateinit var timeBar: TimeBar
    private lateinit var ticker: Ticker
    private var startTime: Long = 0L
    private var fingerBaseX = 0f
    private var fingerStartY = 0f
    private var fingerEndY = 0f
    private var started = false
    private val finishedEvent = EventDispatcher()
    /**
     * Milliseconds left before the close button appears, counted down by ticker.elapsed; -1 means
     * no countdown is running.
     */
    private var delayUntil: Long = -1
    private val interpolator = Interpolator()
    private val layoutListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            updateLayout()
        }
    }
    private val hudCollapseListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            inspectorFolder.skin.isPressed = false
            updateFingerVisibility()
        }
    }
    /**
     * Handles both transitions. Starting in SWIPE_DOWN gives SWIPE_DOWN, then TAP, then done;
     * starting in TAP gives TAP, then SWIPE_DOWN, then done.
     */
    private val hudExpandListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            updateFingerVisibility()
            when (mode) {
                SWIPE_DOWN -> if (!hud.isExpanded()) {
                    if (startMode == TAP) {
                        onSwipeDone()
                    } else {
                        mode = TAP
                        // Entering TAP resets the finger to plain size, because updateFingerMotion
                        // only scales it while in SWIPE_DOWN.
                        val density = window.glView.stage.uiManager.getDensityScale()
                        fingerImage.scaleX = fingerScale * density
                        fingerImage.scaleY = fingerScale * density
                        updateDescriptionText()
                    }
                }

                TAP -> if (hud.isExpanded()) {
                    Clock.instance.post { }
                    if (startMode == SWIPE_DOWN || forcedMode == 1) {
                        onSwipeDone()
                    } else {
                        mode = SWIPE_DOWN
                        if (!closeButton.isVisible) {
                            // The close button shows up again only after a fresh 2000 ms
                            // countdown, and only if it is not already visible.
                            delayUntil = 2000L
                        }
                        updateFingerVisibility()
                        updateFingerMotion()
                        updateDescriptionText()
                    }
                }
            }
            updateLayout()
        }
    }
    /**
     * If the user selects something in the inspector during the TAP step that followed a swipe,
     * the hint text is removed early, while the finger and pulsing stay.
     */
    private val inspectorListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            if (mode == TAP && startMode == SWIPE_DOWN) {
                val parent = descriptionLabel.parent
                parent?.removeChild(descriptionLabel)
            }
        }
    }
    private val closeListener = object : ObjectEventListener<UiButton> {
        override fun onEvent(value: UiButton) {
            if (mode == SWIPE_DOWN) {
                // Resets the hud minimum width that updateFingerMotion may have left negative in
                // the middle of the drag animation.
                hud.setMinWidth(0f)
            }
            Clock.instance.post { }
            finish()
        }
    }

    private val tickerListener = object : ObjectEventListener<Long> {
        override fun onEvent(value: Long) {
            val dt = ticker.elapsed
            // The countdown is checked before the mode work, so the close button appears on the
            // first tick after the delay runs out, and only if the step is still SWIPE_DOWN.
            if (delayUntil != -1L) {
                delayUntil -= dt
                if (delayUntil < 0) {
                    delayUntil = -1
                    if (mode == SWIPE_DOWN) {
                        closeButton.isVisible = true
                    }
                }
            }
            if (mode == SWIPE_DOWN) {
                updateFingerMotion()
            } else if (mode == TAP) {
                // Pulses the folder alpha on a one-second cycle: fadeN 0 gives 1.0, 0.5 gives 0.2
                // and 1 gives 1.0 again, so the temperature blinks to invite a tap.
                val fadeN = (Clock.now() % 1000).toFloat() / 1000
                val saturation = abs(fadeN - 0.5f) * 0.8f * 2 + 0.2f
                inspectorFolder.alpha = saturation
            }
        }
    }

    /**
     * Plays a 2000 ms loop measured from startTime, so resetting startTime restarts the loop at
     * the wait phase. For fadeN 0 to 0.2 the finger waits at the top at scale 1.3. For 0.2 to 0.4
     * it shrinks to 1.0, for example fadeN 0.3 gives 1.15. For 0.4 to 1 it moves from fingerStartY
     * to fingerEndY along the interpolator curve.
     */
    private fun updateFingerMotion() {
        val density = window.glView.stage.uiManager.getDensityScale()
        var dy = 0f
        val dt = Clock.now() - startTime

        if (fingerImage.isVisible) {
            val L = 2000f;
            val fadeN = abs((dt % L) / L)
            var scale = 1.3f;
            val y0 = fingerStartY;
            val y1 = fingerEndY;
            if (fadeN < 0.2) {
                // waiting at top position
                dy = y0;
                scale = 1.3f
            } else if (fadeN < 0.4) {
                // press
                dy = y0;
                scale = 1.3f - (fadeN - 0.2f) * 0.3f / 0.2f
            } else {
                // motion
                val n = interpolator.getInterpolation((fadeN - 0.4f) / (1 - 0.4f))
                dy = y0 + (y1 - y0) * n;
                scale = 1f
            }

            fingerImage.x = fingerBaseX;
            fingerImage.y = dy;
            // Since fingerScale is 1/density, the result is simply the phase scale.
            fingerImage.scaleX = fingerScale * scale * density;
            fingerImage.scaleY = fingerScale * scale * density;
            // Makes the hud follow the finger: n is 1 outside the motion phase, giving a min width
            // of 0. At fadeN 0.7, n becomes 0.5 and then -0.5, giving -37.5 * density, and it
            // returns to 0 at the loop end.
            var n = 1f;
            if (fadeN > 0.4 && fadeN < 1) n = (fadeN - 0.4f) / (1 - 0.4f)
            n = (n - 0.5f).absoluteValue - 0.5f
            hud.setMinWidth(n * 75 * density)

        }
    }

    private fun updateDescriptionText() {
        val s =
            if (mode == SWIPE_DOWN) Strings.localize("To hide weather information, drag it upwards") else Strings.localize(
                "Tap the temperature to reveal weather information"
            )
        descriptionLabel.setText(s)
    }

    private fun updateFingerVisibility() {
        // The finger is hidden while the hud is collapsed. startTime is reset only when visibility
        // actually changes, so repeated events do not restart the animation.
        val visible = !hud.isCollapsed()
        if (fingerImage.isVisible == visible) return
        startTime = Clock.now()
        fingerImage.isVisible = visible
        // Restores full alpha so the folder is not left half-faded by the tick pulse while the
        // finger is hidden.
        if (mode == TAP && !visible) {
            inspectorFolder.alpha = 1f
        }
    }

    private fun onSwipeDone() {
        Analytics.logEvent("tut_hud_swipe_done", null)
        finish()
    }

    /**
     * Sets finished before anything else, so a later updateLayout call does nothing. Listeners and
     * views are detached only when start() ran, but finishedEvent is dispatched on every call.
     * stop() guards against repeats, but the close and hud listeners do not.
     */
    private fun finish() {
        finished = true
        if (started) {
            started = false
            ticker.tickEvent.removeEventListener(tickerListener)
            hud.onCollapse.removeEventListener(hudCollapseListener)
            hud.onExpand.removeEventListener(hudExpandListener)
            inspectorFolder.alpha = 1f
            inspectorFolder.selectionSignal.removeEventListener(inspectorListener)
            window.glView.screen.layoutChanged.removeEventListener(layoutListener)


            val fingerParent = fingerImage.parent
            fingerParent?.removeChild(fingerImage)


            val descriptionLabelParent = descriptionLabel.parent
            descriptionLabelParent?.removeChild(descriptionLabel)


            closeButton.onClick.removeEventListener(closeListener)
            val closeButtonParent = closeButton.parent
            closeButtonParent?.removeChild(closeButton)


        }
        finishedEvent.dispatchEvent(null)
    }

    /**
     * Converts target centres from their own parent's space to global space, then into the
     * finger's parent space, so that the finger, the inspector, the time bar and the indicator can
     * sit in different containers.
     */
    private fun updateLayout() {
        if (finished) return;
        val view = window.glView
        val home = view.screen
        val stage = view.stage
        val density = stage.uiManager.getDensityScale()
        val isPortrait = stage.width < stage.height
        val tmp = Vector2()
        if (mode == SWIPE_DOWN) {
            // The drag target is the full inspector view if it is active, otherwise the time bar
            // if it is visible, otherwise the temperature indicator.
            if (inspectorFolder.isFullViewActive) {
                tmp.data[0] = inspector.x + inspector.getWidth() / 2
                tmp.data[1] = inspector.y + inspector.getHeight() / 2
                inspector.requireParent().localToGlobal(tmp, tmp)
            } else {
                if (timeBar.isVisible) {
                    tmp.data[0] = timeBar.x + timeBar.getWidth() / 2;
                    tmp.data[1] = timeBar.y + timeBar.getHeight() / 2;
                    timeBar.requireParent().localToGlobal(tmp, tmp)
                } else {
                    tmp.data[0] = indicator.x + indicator.getWidth() / 2;
                    tmp.data[1] = indicator.y + indicator.getHeight() / 2;
                    indicator.requireParent().localToGlobal(tmp, tmp)
                }
            }

            fingerImage.requireParent().globalToLocal(tmp, tmp)
            // A horizontal jump restarts the animation loop, so the finger does not continue a
            // drag from the old position.
            if (fingerBaseX != tmp.data[0]) {
                fingerBaseX = tmp.data[0]
                startTime = Clock.now()
            }
            fingerStartY = tmp.data[1]
            // The drag ends two finger heights above the origin of the finger's parent, which is
            // negative and so above the top of that parent.
            fingerEndY = -DisplayUtil.getHeightOf(fingerImage) * 2
            updateFingerMotion()
        } else if (mode == TAP) {
            indicator.validateLayout()
            // Places the finger just below the indicator's bottom centre, 2 * density lower,
            // pointing at the temperature.
            val outerScale = 2;
            tmp.data[0] = indicator.x + indicator.getWidth() / 2;
            tmp.data[1] = indicator.y + indicator.getHeight() + outerScale * density;
            indicator.requireParent().localToGlobal(tmp, tmp)
            fingerImage.requireParent().globalToLocal(tmp, tmp)
            fingerImage.x = tmp.data[0]
            fingerImage.y = tmp.data[1]
        }
        descriptionLabel.revalidate()
        // The label is capped at 300 * density wide and keeps a 5 * density margin each side on
        // narrow stages. It is then re-measured before its width is used for centering.
        checkNotNull(descriptionLabel.getLabel()).setMaxWidth(
            Math.min(stage.width - 10 * density, 300 * density)
        )
        descriptionLabel.invalidate()
        descriptionLabel.revalidate()
        var descriptionX = (stage.width / 2 - descriptionLabel.getWidth() / 2).toInt()
        // The text sits below the hud, or below the time bar on tablets in landscape. The gap is
        // 25 * density in SWIPE_DOWN and 50 in TAP, leaving room for the finger under the
        // indicator.
        var h = hud.y + home.hud.getHeight()
        if (AppBuildInfo.isTablet && !isPortrait) {
            val bar = home.timeBarController.getView();
            h = bar.y + bar.getHeight() + 25 * density
        }
        var descriptionY = h.toInt() + ((if (mode == SWIPE_DOWN) 25 else 50) * density).toInt()
        descriptionLabel.x = descriptionX.toFloat()
        descriptionLabel.y = descriptionY.toFloat()

        closeButton.revalidate()
        // Centres the close button on the label's top-right corner.
        closeButton.x = descriptionX.toFloat() + descriptionLabel.getWidth() - closeButton.getWidth() / 2
        closeButton.y = descriptionY.toFloat() - closeButton.getHeight() / 2
    }

    fun start() {
        // A second call is reported but not blocked, so listeners would be added a second time.
        if (started) CrashReporting.recordException(IllegalStateException("TutorialHudSwipeController.start() for the second time"))
        started = true
        Analytics.logEvent("tut_hud_swipe_start", null)
        val view = window.glView
        val home = view.screen
        val stage = view.stage
        val uiManager = stage.uiManager
        val density = uiManager.getDensityScale()
        finished = false
        hud = home.hud
        hud.onCollapse.addEventListener(hudCollapseListener)
        hud.onExpand.addEventListener(hudExpandListener)
        val folderController = home.inspectorFolderController
        indicator = folderController.temperatureIndicator
        inspector = folderController.inspector
        inspectorFolder = folderController.inspectorView
            ?: throw IllegalStateException("Required value was null.")
        inspectorFolder.selectionSignal.addEventListener(inspectorListener)
        timeBar = home.timeBarController.getView()
        // Cancels density in the later fingerScale * density products, so the finger is drawn at
        // its atlas size.
        fingerScale = 1f / density

        val atlas = window.tutorialAtlas ?: throw IllegalStateException("Required value was null.")
        fingerImage = atlas.requireImage("finger")
        fingerImage.pivotX = 72.0f
        fingerImage.pivotY = 0.0f
        fingerImage.scaleX = fingerScale * density
        fingerImage.scaleY = fingerScale * density
        home.addChild(fingerImage)


        val button = UiButton()
        button.alphaKey = "alpha"
        button.colorKey = "color"
        button.isInteractive = false
        button.fontStyle = uiManager.requireRoot().mediumFontStyle
        button.setBounds(home.hudReadConflict)
        descriptionLabel = button
        home.addChild(button)


        val uiButton = UiButton()
        uiButton.name = "close-button"
        uiButton.initialize()
        val outerScale = 50;
        uiButton.contentWidth = outerScale * density
        uiButton.contentHeight = outerScale * density
        closeButton = uiButton
        home.addChild(uiButton)
        uiButton.isVisible = false
        uiButton.onClick.addEventListener(closeListener)
        // When starting on an expanded hud without a forced mode, the close button appears after
        // 2000 ms.
        if (forcedMode == 0) {
            if (hud.isExpanded()) {
                delayUntil = 2000L
            }
        }
        home.layoutChanged.addEventListener(layoutListener)

        mode = SWIPE_DOWN
        // TAP is chosen when the hud is not expanded or when forcedMode is 1. Forcing TAP while
        // the hud is expanded is reported but still applied.
        if (!hud.isExpanded() || forcedMode == 1) {
            if (hud.isExpanded()) CrashReporting.recordException(
                IllegalStateException("Hud is expanded, but SWIPE_DOWN mode requested")
            )
            mode = TAP
        }
        startMode = mode
        updateDescriptionText()
        startTime = Clock.now()
        ticker = home.landscapeController.context.ticker
        ticker.tickEvent.addEventListener(tickerListener)
        // Visibility is set before layout, because updateLayout only animates a visible finger.
        updateFingerVisibility()
        updateLayout()
    }

    fun stop() {
        if (!finished) {
            finish()
        }
    }

    fun getFinishedEvent(): EventDispatcher {
        return finishedEvent
    }

    fun setForcedMode(value: Int) {
        if (forcedMode == value) return
        forcedMode = value
    }

    companion object {
        private const val SWIPE_DOWN = 1
        private const val TAP = 2
    }
}
