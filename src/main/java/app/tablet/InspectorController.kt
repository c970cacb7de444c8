/*
 * Drives the open and close transition of the inspector folder and keeps it in step with options,
 * stage size, the moment model and the weather skin. Listeners are registered by attach the first
 * time the folder is added to the stage, and dispose removes them. An animation runs from
 * startAnimation through computeBounds, which builds tweens for the surrounding widgets on phone
 * builds only. Timer ticks then advance animationProgress, ease it and pass it to
 * applyOpenFraction. Finally completeTransition stops the timer, settles the folder on the nearer
 * end state and publishes any pending visibility change. layoutReady is true while tween bounds
 * exist for the current transition, and finishLayout clears it.
 */
package app.tablet

import animator.Interpolator
import app.core.Clock
import app.flags.AppBuildInfo
import app.landscape.ui2.TemperatureIndicator
import app.telemetry.Analytics
import app.time.TimeUtils
import app.time.Timer
import i18n.Strings
import alrorel.tween.PointTween
import rs.lib.mp.event.ObjectEventListener
import scene.InspectorFolder
import scene.MomentViewBase
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.moment.MomentModel
import yo.lib.mp.model.options.UiOptions
import kotlin.math.max
import kotlin.math.min

class InspectorController(private val screen: WeatherHomeView, val inspector: MomentViewBase, val temperatureIndicator: TemperatureIndicator) {
    val inspectorView = InspectorFolder(inspector, temperatureIndicator)
    private val moment: MomentModel = screen.view.clientItemState.momentModel
    /**
     * Progress per unit of Clock.now. Its sign sets the direction, so a magnitude of 0.004 covers
     * the whole 0..1 range in 1 / 0.004 = 250 units.
     */
    private var animationSpeed = 0.004f
    /**
     * Linear progress in 0..1 before easing; openFraction holds the eased value.
     */
    private var animationProgress = 0f
    private var lastFrameTime = 0L
    var animating = false
        private set
    var layoutReady = false
        private set
    var compactLayout = false
    private val interpolator = Interpolator()
    private val timer = Timer(1L)
    var openFraction = 0f
        private set
    private var attached = false

    /**
     * Set when a selection tap starts the animation, so that completeTransition writes the final
     * state back to the inspector visibility option.
     */
    private var pendingSync = false
    /**
     * Tweens for the widgets around the inspector. They stay null until computeBounds runs, and it
     * creates them only on phone builds.
     */
    private var topBounds: PointTween? = null
    private var sideBounds: PointTween? = null
    private var stageBounds: PointTween? = null
    private var inspectorBounds: PointTween? = null
    private var bottomBounds: PointTween? = null
    /**
     * Direction of the transition whose bounds are current; the selection listener flips it to
     * reverse an animation in progress.
     */
    private var openTarget = false

    init {
        // Registration waits for the stage because attach reads the stage and subscribes to its
        // size signal.
        inspectorView.onAddedToStage.add(this::attach)
    }

    /**
     * Stops a running animation and removes each listener that attach added. The scroll listener
     * is removed only when the inspector reports it is initialized, because only then is its
     * display cache touched.
     */
    fun dispose() {
        val inspectorFolder = this.inspectorView
        if (this.animating) {
            this.stopTicker()
        }
        this.moment.onChange.remove(this.momentListener)
        YoModel.options.onChange.remove(this.optionsListener)
        screen.requireStage().sizeChanged.remove(this.stageListener)
        inspectorFolder.selectionSignal.remove(this.hudListener)
        if (inspector.isInitialized()) {
            this.inspector.displayCache.onScroll.remove(this.inspectorRefreshListener)
        }
        inspector.invalidateSignal.remove(this.pageChangeListener)
        inspectorFolder.dispose()
    }

    /**
     * Drops the current bounds and snaps the folder to whichever end openFraction is nearer.
     */
    fun reapplyLayout() {
        finishLayout()
    }

    fun onWeatherUpdated() {
        updateWeatherInfo()
    }

    /**
     * Receives the eased fraction. The folder gets the raw value and the tweens get a remapped
     * one: 0.45 gives (0.45 - 0.2) * 2 = 0.5, and any value at or below 0.2 holds the widgets at
     * their start points.
     */
    fun applyOpenFraction(progress: Float) {
        openFraction = progress
        inspectorView.setTransitionProgress(progress)
        // The surrounding widgets move while the progress runs from 0.2 to 0.7
        val tweenProgress = min(1.0, max(0.0, (progress - 0.2) * 2)).toFloat()
        topBounds?.update(tweenProgress)
        sideBounds?.update(tweenProgress)
        stageBounds?.update(tweenProgress)
        inspectorBounds?.update(tweenProgress)
        bottomBounds?.update(tweenProgress)
    }

    /**
     * If bounds already exist, this only freezes a running animation at its current fraction.
     * Otherwise it builds bounds for the given direction without starting the timer.
     */
    fun prepareLayout(opening: Boolean) {
        if (layoutReady) {
            if (animating) stopTicker()
            return
        }
        computeBounds(opening)
    }

    /**
     * If an animation is already running, only the direction changes, so a call mid-transition
     * reverses it from the current progress. A fresh start builds bounds when needed and begins at
     * 0 when opening or 1 when closing; with bounds already prepared it resumes from openFraction.
     */
    fun startAnimation(opening: Boolean) {
        val sign = if (opening) 1 else -1
        animationSpeed = sign * kotlin.math.abs(animationSpeed)
        if (animating) return
        animating = true
        animationProgress = if (!layoutReady) {
            computeBounds(opening)
            if (opening) 0f else 1f
        } else openFraction
        timer.event.add(tickListener)
        // Resetting the frame time keeps idle time out of the first tick's delta.
        lastFrameTime = Clock.now
        timer.start()
    }

    /**
     * Clears the old tweens and starts the folder's transition before the early return, so
     * non-phone builds animate only the folder itself.
     */
    private fun computeBounds(opening: Boolean) {
        layoutReady = true
        openTarget = opening
        topBounds = null
        sideBounds = null
        stageBounds = null
        inspectorBounds = null
        bottomBounds = null
        inspectorView.startTransition(opening)
        val scale = inspectorView.requireStage().uiManager.scale
        val padding = screen.hudPadding
        if (!AppBuildInfo.isPhone) return
        // Each tween below runs from a start point tied to the mini view's height to an end point
        // tied to the full view's height.
        val timeIndicator = screen.temperatureIndicatorController.getView()
        topBounds = PointTween(timeIndicator.xWrapper, timeIndicator.yWrapper).apply {
            setStart(screen.hudPaddingStart, timeIndicator.y)
            // The time indicator slides left off the edge by its own width plus 30 scaled units.
            setEnd((-timeIndicator.width) - 30 * scale, timeIndicator.y)
        }
        val forecastButtons = screen.forecastButtons
        inspectorBounds = if (forecastButtons.isVisible) {
            PointTween(forecastButtons.xWrapper, forecastButtons.yWrapper).apply {
                setStart(forecastButtons.x, inspectorView.y + inspectorView.miniView.height + padding)
                setEnd(forecastButtons.x, inspectorView.y + inspectorView.fullView.height + padding)
            }
        } else null
        // Room taken by the forecast buttons: at the start it counts only outside compact layout,
        // at the end whenever the buttons are visible.
        val startOffset = if (!compactLayout && forecastButtons.isVisible) forecastButtons.height + padding else 0f
        val endOffset = if (forecastButtons.isVisible) forecastButtons.height + padding else 0f
        val liveIndicator = screen.liveButtonController.container
        sideBounds = PointTween(liveIndicator.xWrapper, liveIndicator.yWrapper).apply {
            var yAnchor = timeIndicator.y + timeIndicator.height + padding
            // In the alternate layout the anchor follows the inspector and the temperature
            // indicator plus 15 scaled units, instead of the time indicator.
            if (Strings.alternateLayout) {
                yAnchor = (inspectorView.y + temperatureIndicator.height + padding) + 15 * scale
            }
            yAnchor += padding
            setStart(liveIndicator.x, yAnchor + startOffset)
            setEnd(liveIndicator.x, inspectorView.y + inspectorView.fullView.height + padding + endOffset)
        }
        val weatherActions = screen.actionsContainer
        stageBounds = PointTween(weatherActions.xWrapper, weatherActions.yWrapper).apply {
            setStart(weatherActions.x, inspectorView.y + inspectorView.miniView.height + padding + startOffset)
            setEnd(weatherActions.x, inspectorView.y + inspectorView.fullView.height + padding + endOffset)
        }
        // The precipitation indicator sits below the actions container, so its offsets add that
        // container's height and padding. At the start this addition is left out in compact
        // layout.
        val startOffsetBelow = startOffset + if (compactLayout) 0f else weatherActions.height + padding
        val endOffsetBelow = endOffset + weatherActions.height + padding
        val precipitationIndicator = screen.precipitationChanceController.container
        bottomBounds = PointTween(precipitationIndicator.xWrapper, precipitationIndicator.yWrapper).apply {
            setStart(precipitationIndicator.x, inspectorView.y + inspectorView.miniView.height + padding + startOffsetBelow)
            setEnd(precipitationIndicator.x, inspectorView.y + inspectorView.fullView.height + padding + endOffsetBelow)
        }
    }

    /**
     * Does nothing when idle, so callers may stop without checking.
     */
    private fun stopTicker() {
        if (!animating) return
        timer.stop()
        timer.event.remove(tickListener)
        animating = false
    }

    /**
     * Visible only when both the HUD and inspector options are on, and on phones only while the
     * stage is also interactive. Nothing happens if the folder already matches. On a non-phone
     * build with animate false, a change only refreshes the screen layout.
     */
    private fun updateInspectorVisibility(animate: Boolean) {
        val hudVisible = UiOptions.hud.isVisible
        val inspectorVisible = UiOptions.Hud.inspector.isVisible
        val stageInteractive = screen.requireStage().isInteractive2
        var visible = hudVisible && inspectorVisible
        if (AppBuildInfo.isPhone) {
            visible = visible && stageInteractive
        }
        if (inspectorView.isFullViewActive == visible) return
        if (animate || AppBuildInfo.isPhone) {
            inspectorView.setFullViewActive(visible)
            if (animate) applyOpenFraction(if (visible) 1f else 0f)
        }
        screen.refreshLayout()
    }

    /**
     * Returns early without a skin model. The date is shown and the skin highlighted when
     * timeOffset is 2 or when the moment's local time is at or after the start of the long-term
     * forecast range, converted to the moment's time zone. Blinking is enabled only when
     * timeOffset is 0.
     */
    private fun updateWeatherInfo() {
        val skin = inspector.skinModel ?: return
        val forecast = moment.location.weather.forecast
        var showDate = false
        val range = forecast.longTermGmtRange
        if (range != null) {
            val startTime = TimeUtils.toLocalTime(range.start, moment.moment.timeZone)
            if (TimeUtils.compare(moment.moment.localTime, startTime, true) >= 0) {
                showDate = true
            }
        }
        showDate = screen.timeOffset == 2 || showDate
        skin.setShowDate(showDate)
        skin.highlighted = showDate
        skin.setBlinkEnabled(screen.timeOffset == 0)
    }

    /**
     * A fraction above 0.5 leaves the full view active, so exactly 0.5 counts as closed.
     */
    private fun finishLayout() {
        layoutReady = false
        val opened = openFraction > 0.5f
        inspectorView.setFullViewActive(opened)
        inspectorView.resetLayout()
    }

    /**
     * The ticker stops before the layout resets so that no tick runs on cleared bounds, and the
     * pending visibility then reads a settled openFraction.
     */
    private fun completeTransition() {
        stopTicker()
        finishLayout()
        applyPendingVisibility()
    }

    /**
     * Option changes are handled through the screen's thread controller, which then requests a
     * layout.
     */
    private val optionsListener = object : ObjectEventListener<Any?> {
        override fun onEvent(event: Any?) {
            screen.threadController.post {
                updateInspectorVisibility(false)
                screen.requestLayout()
            }
        }
    }

    private val momentListener = object : ObjectEventListener<Any> {
        override fun onEvent(event: Any) {
            updateWeatherInfo()
        }
    }

    private val stageListener = object : ObjectEventListener<Any> {
        override fun onEvent(event: Any) {
            updateInspectorVisibility(false)
        }
    }

    private val inspectorRefreshListener = object : ObjectEventListener<Any> {
        override fun onEvent(event: Any) {
            inspectorView.cancelPress()
        }
    }

    /**
     * Acts only when no bounds are prepared or an animation is running, so a frozen prepared
     * layout ignores selection. With the HUD hidden it only refreshes the HUD. Otherwise it
     * reverses the current transition or toggles the folder's current state, and marks the result
     * to be saved as an option when the transition ends.
     */
    private val hudListener = object : ObjectEventListener<Any?> {
        override fun onEvent(event: Any?) {
            if (!layoutReady || animating) {
                if (!UiOptions.hud.isVisible) {
                    screen.hud.refreshVisibility()
                    return
                }
                val targetOpen = if (layoutReady) !openTarget else !inspectorView.isFullViewActive
                pendingSync = true
                startAnimation(targetOpen)
            }
        }
    }

    private val pageChangeListener = PageChangeListener()

    /**
     * Records, through the Clock thread controller, that the inspector page was changed.
     */
    private class PageChangeListener : ObjectEventListener<Any> {
        override fun onEvent(event: Any) {
            Clock.threadController.post { UiOptions.Hud.inspector.isPageChanged = true }
        }
    }

    /**
     * Handles only the first stage addition; a second call throws.
     */
    private fun attach() {
        if (attached) {
            throw IllegalStateException("Added twice")
        }
        // Only the first stage addition is handled
        inspectorView.onAddedToStage.remove(this::attach)
        attached = true
        inspectorView.setScrollLimit(screen.hudReadConflict)
        updateInspectorVisibility(true)
        inspectorView.selectionSignal.add(hudListener)
        YoModel.options.onChange.add(optionsListener)
        screen.requireStage().sizeChanged.add(stageListener)
        moment.onChange.add(momentListener)
        inspector.invalidateSignal.add(pageChangeListener)
        inspector.displayCache.onScroll.add(inspectorRefreshListener)
        // Applied once here because the moment listener fires only on later changes.
        updateWeatherInfo()
        val appAnalytics = Analytics
        // Logs the initial open state and whether the page had already been changed.
        appAnalytics.logEvent("inspector_open", mapOf("open" to inspectorView.isFullViewActive))
        appAnalytics.logEvent("inspector_swiped", mapOf("swiped" to UiOptions.Hud.inspector.isPageChanged))
    }

    /**
     * Saves the settled state only after a transition started by selection; for example, finishing
     * at 1.0 stores visible as true.
     */
    private fun applyPendingVisibility() {
        if (!pendingSync) return
        pendingSync = false
        val targetVisible = openFraction > 0.5f
        app.core.Clock.threadController.post { UiOptions.Hud.inspector.isVisible = targetVisible }
    }

    /**
     * Adds speed times elapsed time, so speed 0.004 with a gap of 16 units adds 0.064. Progress is
     * clamped at the end it is heading for, and the eased value is applied. The clamped final tick
     * still applies exactly 0 or 1 before the transition completes.
     */
    private val tickListener = object : ObjectEventListener<Any> {
        override fun onEvent(event: Any) {
            val now = Clock.now
            val delta = now - lastFrameTime
            lastFrameTime = now
            animationProgress += animationSpeed * delta.toFloat()
            val animationFinished = if (animationSpeed > 0) {
                if (animationProgress > 1.0f) {
                    animationProgress = 1.0f
                    true
                } else {
                    false
                }
            } else if (animationProgress < 0.0f) {
                animationProgress = 0.0f
                true
            } else {
                false
            }
            val progress = interpolator.getInterpolation(animationProgress)
            applyOpenFraction(progress)
            if (animationFinished) {
                completeTransition()
            }
        }
    }
}
