/*
 * Shows the current moment's weather state in a small panel: a status line (updating, error, no
 * weather, expired, or last update time), a reload button, a station change button and a details
 * line. updateView builds all of this in one pass from the moment model's weather, its substituted
 * original, the station info, and the updating, manualUpdate and online fields. Moment changes,
 * new and finished load tasks, network events, timer ticks and pointer motion all end by calling
 * it, often through a post to the thread controller. doInit builds the buttons, so updateView
 * needs it to have run first. doStageAdded subscribes the listeners and doStageRemoved detaches
 * the same set.
 */
package weather.panel

import app.core.Clock
import app.core.DebugFlags
import app.telemetry.CrashReporting
import i18n.Strings
import app.download.ChangeNotifier
import app.download.NetworkMonitor
import rs.lib.mp.RsError
import rs.lib.mp.event.DataEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.ObjectEventListener
import app.ui4.IPressable
import app.ui4.StyleRegistry
import app.ui4.UiButton
import rs.lib.mp.pixi.PixiEvent
import rs.lib.mp.pixi.TextureBitmap
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.DeferredTask
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.ui.LayoutContainer
import rs.lib.mp.ui.SkinnedContainer
import app.layout.ContainerLayout
import app.layout.VerticalLayout
import app.scene.WeatherStage
import app.time.Timer
import yo.lib.mp.model.location.StationInfo
import yo.lib.mp.model.location.moment.MomentModel
import yo.lib.mp.model.location.moment.MomentModelDelta
import yo.lib.mp.model.weather.WeatherLoadTask
import yo.lib.mp.model.weather.WeatherUtil

/**
 * The panel starts hidden at zero alpha, and updateView fades it in with setAlphaAnimated when
 * there is something to show.
 */
class WeatherStatePanel(internal val momentModel: MomentModel) : SkinnedContainer(LayoutContainer(createLayout())) {
    @JvmField
    var onSettingsRequest = EventDispatcher()
    @JvmField
    var onChangeRequest = EventDispatcher()
    private val tag = "WeatherStatePanel"

    /**
     * When false, updateView hides the reload button and skips the error and expired-weather
     * texts, so a later status branch is used instead.
     */
    @JvmField
    var showErrors: Boolean = true

    companion object {
        private fun createLayout(): VerticalLayout {
            val layout = VerticalLayout()
            layout.setCrossAlignment(5)
            return layout
        }
    }

    private lateinit var horizontalContainer: LayoutContainer
    /**
     * Built in init with Timer(1000, 1). Two status branches in updateView apply only while it
     * reports isRunning, each tick calls updateView, and doDispose stops it.
     */
    internal var updateTimer: Timer
    private lateinit var labelButton: UiButton
    private lateinit var reloadButton: UiButton
    private lateinit var changeButton: UiButton
    private lateinit var detailsButton : UiButton
    /**
     * Mirrors isInteractive so that setInteractiveMode can return early when the value is
     * unchanged.
     */
    private var interactive = false

    init {
        name = "weatherStatePanel"
        val timer = Timer(1000, 1)
        this.updateTimer = timer
        isVisible = false
        // Together with isVisible = false, this makes the first shown update fade in from fully
        // transparent.
        alpha = 0f
        // The panel does not consume motion itself; the buttons built in doInit do.
        setConsumesMotion(false)
    }

    // True when any weather load in the task tree was requested manually.
    private fun hasManualLoad(task: CompositeTask): Boolean {
        val children = task.children
        val n = children.size
        // The loop never stops early and result is never reset, so the order of children does not
        // matter. For children [composite with no manual load, load with manual = true], the
        // result is true.
        var result = false
        for (i in 0 until n) {
            var child = children[i]
            // A deferred task is unwrapped to its target before it is classified, and a null
            // target throws NullPointerException.
            if (child is DeferredTask) {
                child = child.target ?: throw NullPointerException("task.target is null")
            }
            // Composites are searched recursively, so a manual load at any depth counts.
            if (child is CompositeTask) {
                if (hasManualLoad(child)) {
                    result = true
                }
            }
            else {
                // Any child that is not a composite must be a WeatherLoadTask, or the cast throws
                // ClassCastException.
                val wlt = child as WeatherLoadTask
                if (wlt.request.manual) {
                    result = true
                }
            }
        }
        return result
    }

    fun getUpdateError(): RsError? {
        return updateError
    }

    fun setInteractiveMode(value: Boolean) {
        if ((this.interactive == value)) return
        this.interactive = value
        this.isInteractive = value
        // The details button exists only after initialization, so the icon is not touched before
        // that.
        if (this.isInitialized()) {
            // Interactive mode puts the smaller pencil on the details button, and leaving it
            // removes the icon.
            var icon: TextureBitmap? = null
            if (value) {
                icon = smallPencilIcon;
            }
            this.detailsButton.icon = icon
        }
    }

    internal var refreshing = false

    /**
     * Registered with NetworkMonitor events while on stage. It reads connectivity when the event
     * arrives, then posts the assignment and the redraw so both run on the panel's thread.
     */
    private val refreshAction: () -> Unit = {
            val connected = NetworkMonitor.isConnected()
            threadController.post {
                refreshing = false
                online = connected
                updateView()
            }
    }

    fun updateView() {
        // Runs on the panel's thread after doInit, because it touches the lateinit buttons.
        threadController.checkThread()
        val momentWeather = momentModel.weather
        val cityInfo = momentModel.location.resolveCityInfo()
        var weatherValid = momentWeather.source == "current"
        var weatherExpired = momentWeather.isExpired
        var weatherError: RsError? = momentWeather.error
        // For substituted weather, validity, expiry and error come from the original weather. A
        // forecast shown in place of an expired observation therefore still counts as expired.
        if (momentWeather.isSubstituted) {
            val originalWeather = momentWeather.originalWeather
            weatherValid = originalWeather.source == "current"
            weatherExpired = originalWeather.isExpired
            weatherError = originalWeather.error
        }
        var stationInfo: StationInfo? = null
        // Station info is used only for "current" weather. It prefers the city's own station and
        // falls back to the server's.
        if (weatherValid) {
            stationInfo = cityInfo?.stationInfo
            if (stationInfo == null) {
                stationInfo = cityInfo?.serverInfo?.stationInfo
            }
        }
        // Offline failures are not blamed on the station, so a broken station needs a PWS, a
        // connection, and an error or expired data.
        val isStationBroken = stationInfo != null && stationInfo.isPws() && online && (weatherError != null || weatherExpired)

        // Reload is offered only for a real error while online, outside an update, and not for
        // internetAccessLocked.
        reloadButton.isVisible = !updating && weatherError != null && online && showErrors && weatherError.errorId != "internetAccessLocked"

        horizontalContainer.invalidateLayout()
        // Kept for getUpdateError and for onPressRelease, which uses it to choose onChangeRequest.
        updateError = weatherError

        val defaultErrorMessage = "Update error"
        var updateErrorMessage: String? = null
        if (weatherError != null) {
            // A null message falls back to the same text as defaultErrorMessage before it is
            // localized.
            updateErrorMessage = Strings.localize(weatherError.errorMessage ?: "Update error")
        }
        val isLive = momentModel.moment.isLive()
        val label = checkNotNull(labelButton.getLabel())
        var isError = false
        var manualUpdateExpired = false
        var isButtonShown = false
        // Branches are tried in priority order: updating; an error while the timer runs; no
        // weather; expiry unless the last finished load was manual; the update time while the
        // timer runs. The first match sets the label and marks the panel as shown.
        if (updating) {
            label.text = Strings.localize("Updating weather") + "..."
            labelButton.icon = null
            isButtonShown = true
        }
        else if (weatherError != null && showErrors && weatherError.errorId != "internetAccessLocked" && updateTimer.isRunning()) {
            label.text = Strings.localize(updateErrorMessage ?: defaultErrorMessage)
            isButtonShown = true
            isError = true
        }
        else if (!momentWeather.have) {
            var s = Strings.localize("No weather")
            // Offline, "No weather" is replaced by "No connection".
            if (!online) {
                s = Strings.localize("No connection")
            }
            label.text = s
            isButtonShown = true
        }
        else if (weatherExpired && showErrors && !manualUpdate) {
            var s = Strings.localize("Weather expired")
            if (momentWeather.isSubstituted) {
                s = Strings.localize("Forecast displayed")
            }
            if (isStationBroken) {
                s = Strings.localize("Station is out of order")
            }
            label.text = s
            isButtonShown = true
            manualUpdateExpired = true
        }
        else if (updateTimer.isRunning()) {
            val updateTimeStr = WeatherUtil.formatUpdateTime(momentWeather, isLive)

            label.text = updateTimeStr
            isButtonShown = true
        } else if (DebugFlags.enabled) {
            isButtonShown = isPressed
        }
        labelButton.isVisible = true
        // The change button shows only for a broken station while the label shows an error or
        // expiry. Its text is the station name, or empty when the name is null.
        changeButton.isVisible = isStationBroken && (isError || manualUpdateExpired)
        if (changeButton.isVisible) {
            if (stationInfo != null) {
                changeButton.setText(stationInfo.name ?: "")
            }
            else {
                changeButton.setText(Strings.localize("Change"))
            }
        }
        // Nothing to show and already hidden: return without touching the details or the alpha.
        if (!isButtonShown && !isVisible) {
            return
        }
        // Details are hidden only while updating offline with no error.
        val isDetailsVisible = !(updating && weatherError == null && !online)
        // Layout is invalidated only when the visibility actually flips.
        if (detailsButton.isVisible != isDetailsVisible) {
            detailsButton.isVisible = isDetailsVisible
            checkNotNull(content).invalidate()
            invalidate()
        }
        if (isDetailsVisible) {
            var details = ""
            // Station text needs "current" weather and a named station. The id is prefixed when it
            // differs from the name, and a non-PWS station gets the Airport prefix: id A1, name
            // Foo gives "Airport A1 - Foo".
            if (momentWeather.source == "current" && stationInfo != null && stationInfo.name != null) {
                val stationName = stationInfo.name
                details = stationName ?: ""
                if (stationName != null) {
                    val stationId = stationInfo.simpleId
                    if (stationId != null && stationId != stationName) {
                        details = stationId + " - " + stationName
                    }
                    if (!stationInfo.isPws()) {
                        details = Strings.localize("Airport") + " " + details
                    }
                }
            }
            // Observed uses the original's update time for substituted weather, matching the
            // expiry check above.
            if (stationInfo != null && manualUpdateExpired) {
                details += "\n" + Strings.localize("Observed")
                var updateTime = momentWeather.updateTime.value
                if (momentWeather.isSubstituted) {
                    updateTime = momentWeather.originalWeather.updateTime
                }
                details += " " + WeatherUtil.formatUpdateTimeWhen(updateTime)
            }
            // Offline with weather present, the connection notice replaces everything built above.
            if (!online && momentWeather.have) {
                details = Strings.localize("No connection")
            }
            detailsButton.ensureLabel().text = details
            // Empty details hide the button even when isDetailsVisible is true.
            detailsButton.isVisible = details != ""
            detailsButton.invalidate()
            invalidate()

        }
        // Starting a fade-in from a hidden state resets alpha so the animation begins from
        // transparent.
        if (isButtonShown && !isVisible) {
            alpha = 0f
        }
        setAlphaAnimated(if (isButtonShown) 1f else 0f)
        invalidate()
        labelButton.invalidate()
        horizontalContainer.invalidate()
        // Layout is validated at once so sizes are current before this call returns.
        this.validateLayout()
    }

    override var isPressed: Boolean
        get() = super.isPressed
        set(value) {
		// Repeated values are ignored, so updatePressState and its updateView run only on a real
		// change.
		if (super.isPressed == value)return;
		super.isPressed = value;
		updatePressState();
    }

    private fun onPressUpdate() {
		updatePressState();
    }

    fun clearPressed() {
		isPressed = false;
    }

    private fun onMotionDown(event: PixiEvent) {
    }

    private fun onPressRelease(event: PixiEvent) {
        // Acts only for a press that ends over the panel and that no child button consumed. The
        // change button takes precedence over the update error.
        if (isPressed && isHit && !event.consumed) {
            if (changeButton.isVisible) {
                onSettingsRequest.dispatch("currentSettings")
            } else if (updateError != null) {
                onChangeRequest.dispatch(null)
            }
        }
    }

    internal var updating = false
    private var manualUpdate = false

    override fun doDispose() {
        // The timer is stopped before the base class disposes.
        updateTimer.stop()
        super.doDispose()
    }

    protected override fun doInit() {
        // Needs the stage's UI manager and the WeatherStage UI atlas, and throws if the stage is
        // missing.
        val uiManager = this.stage?.uiManager ?: throw NullPointerException("stage is null")
        val theme = uiManager.root as StyleRegistry
        val densityScale = uiManager.getDensityScale()
        val stageScene = WeatherStage.instance
        val wallpaperAtlas = checkNotNull(stageScene.uiAtlas)
        // Two separate bitmaps of the same image: full size for the change button, and 0.8 scale
        // for the details button in interactive mode.
        this.pencilIcon = wallpaperAtlas.requireImage("pencil")
        this.pencilIcon.scaleX = 1.0f
        this.pencilIcon.scaleY = 1.0f
        this.smallPencilIcon = wallpaperAtlas.requireImage("pencil")
        this.smallPencilIcon.scaleX = 1.0f * 0.8f
        this.smallPencilIcon.scaleY = 1.0f * 0.8f
        val layout = ContainerLayout()
        layout.setCrossAlignment(2)
        // The horizontal row holds the label and reload buttons, while change and details are
        // stacked below it in content.
        this.horizontalContainer = LayoutContainer(layout)
        // Hidden children, such as the reload button, take no room in the row.
        this.horizontalContainer.setSkipInvisible(true)
        val content = checkNotNull(content)
        content.addChild(horizontalContainer)
        val button = UiButton()
        button.setConsumesMotion(true)
        button.name = "RsButtonTransparent"
        button.alphaKey = "alpha"
        button.colorKey = "color"
        button.initialize()
        button.ensureLabel().text = ""
        val label = button.ensureLabel()
        label.setMaxWidth(300 * densityScale)
        // The label button ignores input, because presses are handled by the panel's own motion
        // listener.
        button.isInteractive = false
        this.labelButton = button
        this.horizontalContainer.addChild(button)
        button.validateLayout()
        val reload = UiButton()
        reload.setConsumesMotion(true)
        reload.name = "RsButtonTransparent"
        reload.alphaKey = "alpha"
        reload.colorKey = "color"
        this.reloadButton = reload
        // A click only enables ChangeNotifier, through a post to the clock thread.
        reloadButton.onClick.addListener(this.reloadListener)
        reload.icon = wallpaperAtlas.requireImage("reload")
        val padding = 0 * densityScale
        reload.pivotX = padding
        reload.pivotY = padding
        // Fixed square size, scaled by screen density.
        reload.contentHeight = 44 * densityScale
        reload.contentWidth = 44 * densityScale
        horizontalContainer.addChild(reload)
        val change = UiButton()
        change.setConsumesMotion(true)
        change.name = "RsButtonTransparent"
        change.alphaKey = "alpha"
        change.colorKey = "color"
        change.initialize()
        change.topPadding = 0f
        change.setMinHeight(0f)
        change.ensureLabel().text = Strings.localize("Change")
        change.icon = pencilIcon
        change.iconAlign = 2
        change.isInteractive = false
        changeButton = change
        change.validateLayout()
        content.addChild(change)
        // Hidden until updateView finds a broken station to show.
        change.isVisible = false
        val uiButton = UiButton()
        uiButton.name = "RsButtonTransparent"
        uiButton.setConsumesMotion(true)
        uiButton.alphaKey = "alpha"
        uiButton.colorKey = "color"
        uiButton.initialize()
        uiButton.topPadding = 0f
        uiButton.setMinHeight(0f)
        uiButton.ensureLabel().style = theme.smallFontStyle
        uiButton.ensureLabel().setMaxWidth(300 * densityScale)
        uiButton.isInteractive = false
        uiButton.iconAlign = 1
        detailsButton = uiButton
        uiButton.isVisible = false
        uiButton.isInteractive = false
        uiButton.validateLayout()
        content.addChild(uiButton)
    }

    private val reloadListener =
            object: ObjectEventListener<UiButton> {
                override fun onEvent(value: UiButton) {
                    Clock.threadController.post {
                        ChangeNotifier.setEnabled(true)
                    }
                }
            }

    override fun doStageAdded() {
        // Listeners are added right away. The posted block then reads connectivity, subscribes to
        // network events, attaches to an already running weather task and posts another
        // updateView. The immediate updateView below still uses the previous online value.
        super.doStageAdded()
        threadController.checkThread()
        val uiManager = this.stage?.uiManager ?: throw NullPointerException("stage is null")
        val densityScale = uiManager.getDensityScale()
        val cs = horizontalContainer.layout as ContainerLayout
        cs.setItemSpacing(10 * densityScale)
        updateTimer.onTick.addListener(timerListener)
        onMotion.addListener(motionListener)
        momentModel.onChange.addListener(momentChangeListener)
        momentModel.location.weather.onNewTask.addListener(newTaskListener)
        Clock.threadController.post {
            // The panel may be disposed before the post runs, so the block exits without
            // subscribing.
            if (isDisposed) {
                return@post
            }
            online = NetworkMonitor.isConnected()
            NetworkMonitor.events.listen(refreshAction)
            weatherTask = momentModel.location.weather.weatherTask
            val task = weatherTask
            if (task != null) {
                task.onFinishSignal.addListener(taskFinishListener)
                task.onProgressSignal.addListener(taskProgressListener)
            }
            threadController.post {
                updateView()
            }
        }
        updateView()
    }

    override fun doStageRemoved() {
        // Network and task listeners are detached on the clock thread, where doStageAdded attached
        // them.
        Clock.threadController.post {
            NetworkMonitor.events.unlisten(refreshAction)
            val task = weatherTask
            if (task != null) {
                task.onFinishSignal.removeListener(taskFinishListener)
                task.onProgressSignal.removeListener(taskProgressListener)
                weatherTask = null
            }
        }
        momentModel.onChange.removeListener(momentChangeListener)
        momentModel.location.weather.onNewTask.removeListener(newTaskListener)
        updateTimer.onTick.removeListener(timerListener)
        onMotion.removeListener(motionListener)
        super.doStageRemoved()
    }

    override fun getStyleName(): String {
        return tag
    }

    /**
     * The composite load task being watched. It is set by doStageAdded or newTaskListener and
     * cleared on finish or on stage removal.
     */
    private var weatherTask: CompositeTask? = null
        
    private val momentChangeListener = object: ObjectEventListener<DataEvent> {
        override fun onEvent(value: DataEvent) {
            val delta = value.data as MomentModelDelta
            // Moment changes that touch neither everything nor the weather are ignored.
            if (delta.all || delta.weather) {
                updateView()
            }
        }
    }

    private val newTaskListener =
        object : ObjectEventListener<Event> {
            override fun onEvent(value: Event) {
                Clock.threadController.checkThread()
                // A new task arriving while one is still tracked is logged to crash reporting,
                // then replaces it.
                if (weatherTask != null) {
                    CrashReporting.log(IllegalStateException("myCurrentWeatherTask is not null"))
                }
                val currentTask = (value as TaskEvent).getTask() as CompositeTask
                // Tasks that are already finished are skipped. Otherwise the updating state is set
                // in the posted block.
                if (currentTask.isFinished) return
                weatherTask = currentTask
                currentTask.onProgressSignal.addListener(taskProgressListener)
                currentTask.onFinishSignal.addListener(taskFinishListener)
                threadController.post {
                    updating = true
                    updateView()
                }
            }
        }

    private val taskFinishListener =
        object : ObjectEventListener<TaskEvent> {
            override fun onEvent(value: TaskEvent) {
                // A finish with no tracked task throws.
                val task = weatherTask ?: throw NullPointerException("myCurrentWeatherTask is null")
                weatherTask?.onFinishSignal?.removeListener(this)
                weatherTask?.onProgressSignal?.removeListener(taskProgressListener)
                weatherTask = null
                // The task tree is read after detaching, while the finished task is still in hand.
                // manualUpdate is set both here from ChangeNotifier and in the posted block from
                // the tree, and whichever runs last wins.
                val hasManualLoad = hasManualLoad(task)
                threadController.post {
                    updating = false
                    manualUpdate = hasManualLoad
                    updateView()
                    updatePressState()
                }
                manualUpdate = ChangeNotifier.isEnabled()
            }
        }

    private fun updatePressState() {
        // A press counts only while the pointer is over the panel, and it is forwarded to the skin
        // when the skin supports pressing.
        val pressed: Boolean = isPressed && isHit
        if (currentSkin is IPressable) {
            (currentSkin as IPressable).isPressed = pressed
        }
        updateView()
    }

    class TaskProgressListener : ObjectEventListener<TaskEvent> {
        override fun onEvent(value: TaskEvent) {
        }
    }

    /**
     * Added and removed together with the finish listener on each tracked task.
     */
    private val taskProgressListener = TaskProgressListener()

    private val timerListener =
        object : ObjectEventListener<Timer> {
            // Each tick redraws, refreshing the update-time text and the timer-gated branches.
            override fun onEvent(value: Timer) {
                updateView()
            }
        }

    private lateinit var pencilIcon: TextureBitmap
    private lateinit var smallPencilIcon: TextureBitmap


    /**
     * Last known connectivity, written in doStageAdded's post and by refreshAction.
     */
    internal var online = false

    private var updateError: RsError? = null

    private val motionListener =
        object : ObjectEventListener<PixiEvent> {
            override fun onEvent(value: PixiEvent) {
                // Down goes to onMotionDown, move re-checks the press state, and up may dispatch a
                // request.
                if (value.isDown) {
                    onMotionDown(value)
                } else if (value.isMove) {
                    onPressUpdate()
                } else if (value.isUp) {
                    onPressRelease(value)
                }
            }
        }
}
