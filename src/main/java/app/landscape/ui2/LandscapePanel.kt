/*
 * Shows the loading state of a landscape view's current landscape as a status message, a progress
 * bar and a retry button stacked in a vertical layout. Listeners on the landscape's content
 * watcher (start, progress, error, finish) lead to refreshView, which sets text and visibility
 * from the watcher's error and running state. The listeners are attached in doStageAdded and
 * detached in doStageRemoved. When the view switches landscapes, the change handler moves them
 * from the old watcher to the new one. If a load fails while offline, the panel subscribes to
 * network changes and restarts loading once connected.
 */
package app.landscape.ui2

import app.core.DebugFlags
import core.LoadingController
import app.core.Log2
import app.core.LogFlags
import app.download.NetworkMonitor
import app.flags.AppBuildInfo
import i18n.Strings
import landscape2.Landscape
import landscape2.LandscapeChangeEvent
import landscape2.LandscapeView2
import app.layout.VerticalLayout
import rs.lib.mp.event.Event
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.PixiStage
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.ui.LayoutContainer
import rs.lib.mp.ui.SkinnedContainer
import app.scene.WeatherStage
import app.telemetry.CrashReporting
import app.ui4.ProgressBar
import app.ui4.UiButton

/**
 * The stage must already exist when the panel is built, because the layout spacing is scaled by
 * its density; a null stage throws here.
 */
abstract class LandscapePanel(private val landscapeNest: LandscapeView2) : SkinnedContainer(LayoutContainer(buildContainer(landscapeNest.stage ?: throw IllegalStateException("Required value was null.")))) {
    /**
     * The landscape whose watcher currently holds this panel's listeners; the change handler and
     * doStageRemoved detach from this one, so it must be updated whenever they move.
     */
    private var landscape: Landscape
    private val reloadCheck: () -> Unit
    protected val loadingController: LoadingController
    private val messageField: UiButton
    private val progressBar: ProgressBar
    private val retryButton: UiButton
    /**
     * True exactly while onConnectionChange is registered with the network monitor; every removal
     * site checks and clears it first, so the listener is never removed twice or left registered.
     */
    private var reloadPending = false
    /**
     * When set, refreshView keeps the whole panel hidden even if a message would otherwise show.
     */
    protected var forceHidden = false

    /** Names the panel in the logs. */
    abstract fun getPanelName(): String
    /**
     * Retry click: clears any scheduled retry in the loading controller, then forces a reload.
     */
    private val landscapeChangeListener = object : ObjectEventListener<UiButton> {
        override fun onEvent(value: UiButton) {
            loadingController.reset()
            startLoadingLandscape(true)
        }
    }

    private val onContentStart: (TaskEvent) -> Unit
    private val onProgressListener: ObjectEventListener<Event>
    private val onErrorListener: ObjectEventListener<TaskEvent>
    private val onFinishListener: ObjectEventListener<TaskEvent>
    private val onLandscapeChange: (LandscapeChangeEvent) -> Unit

    init {
        landscape = landscapeNest.landscape
        // Passed to the loading controller. It restarts loading, without forcing, only if the
        // watcher still reports an error when it runs.
        reloadCheck = {
            if (landscape.contentWatcher.error != null) {
                startLoadingLandscape(false)
            }
        }
        loadingController = LoadingController(reloadCheck)
        this.name = "landscapePanel"
        val stage = landscapeNest.stage ?: throw IllegalStateException("Required value was null.")
        val uiManager = stage.uiManager
        val density = uiManager.getDensityScale()
        val uiRoot = uiManager.root ?: throw IllegalStateException("Required value was null.")

        // Label-only button: non-interactive and hidden until refreshView gives it text.
        val message = UiButton().apply {
            name = "RsButtonTransparent"
            alphaKey = "alpha"
            colorKey = "color"
            isInteractive = false
            initialize()
            ensureLabel().style = uiRoot.smallFontStyle
            isVisible = false
        }
        val container = content ?: throw IllegalStateException("Required value was null.")
        container.addChild(message)
        messageField = message

        // White fill at 0.8 alpha over a 0.2-alpha white track; height scales with density, e.g.
        // density 2 gives 16.
        val progress = ProgressBar().apply {
            setFillColor(0xFFFFFF)
            setTrackColor(0xFFFFFF)
            setFillAlpha(0.8f)
            setTrackAlpha(0.2f)
            setHeight(8 * density)
        }
        container.addChild(progress)
        progressBar = progress

        val retry = UiButton().apply {
            name = "RsButtonTransparent"
            alphaKey = "alpha"
            colorKey = "color"
            initialize()
            ensureLabel().style = uiRoot.smallFontStyle
            ensureLabel().text = Strings.get("Retry")
            iconAlign = 2
            if (AppBuildInfo.flags.isTv()) {
                setFocusOnStage(true)
            }
            setConsumesMotion(true)
            onClick.addListener(landscapeChangeListener)
            icon = WeatherStage.instance.uiAtlas.requireImage("reload")
            pivotX = 0.0f
            pivotY = 0.0f
            // Square hit area of 44 × density, e.g. 88 at density 2.
            contentWidth = 44 * density
            contentHeight = 44 * density
            isVisible = false
        }
        container.addChild(retry)
        retryButton = retry

        loadingController.logName = "LandscapePanel, stage=${stage.name}"

        // A new load supersedes any retry the controller was waiting to run, so it is cancelled
        // first.
        onContentStart = { _ ->
            if (loadingController.isLoading) {
                loadingController.cancel()
            }
            refreshView()
        }
        onProgressListener = object : ObjectEventListener<Event> {
            override fun onEvent(value: Event) {
                val l_ = landscape.contentWatcher
                // Percentage of finished units, e.g. 30 of 120 gives 25. With 0 of 0 the division
                // is NaN, which is shown as 0.
                var p = l_.units.toFloat() / l_.totalUnits
                if (p.isNaN()) {
                    p = 0.0f
                }
                p *= 100f
                progressBar.setProgress(p)
            }
        }
        onErrorListener = object : ObjectEventListener<TaskEvent> {
            override fun onEvent(value: TaskEvent) {
                // Runs first so that an offline failure registers for reconnect before the view
                // updates.
                checkRetryState()
                val contentTask = landscape.contentWatcher
                if (contentTask.error != null) {
                    // An error with no error event is treated as a broken invariant and throws
                    // with the task state.
                    if (contentTask.errorEvent == null) {
                        val contentError = contentTask.error
                        val isTaskFinished = contentTask.isFinished()
                        throw IllegalStateException("contentTask.getErrorEvent() is null, error=${contentError}, contentTask.isFinished()=${isTaskFinished}")
                    }

                    // Only retries through the controller when online; offline failures wait for
                    // onConnectionChange instead.
                    if (NetworkMonitor.isConnected()) {
                        loadingController.retry()
                    }
                }

                refreshView()
            }
        }

        onFinishListener = object : ObjectEventListener<TaskEvent> {
            override fun onEvent(value: TaskEvent) {
                val contentTask = landscape.contentWatcher
                threadController.checkThread()
                loadingController.reset()
                // A finished load needs no reconnect trigger, so any network subscription is
                // dropped.
                if (reloadPending) {
                    reloadPending = false
                    NetworkMonitor.instance.events.remove(this@LandscapePanel::onConnectionChange)
                }
                // A cancelled load leaves the view as it is.
                if (contentTask.isCancelled()) return
                refreshView()
            }
        }
        // Moves all four listeners from the old watcher to the new one and flushes the old
        // landscape's pending tasks the same way doStageRemoved does.
        onLandscapeChange = { e: LandscapeChangeEvent ->
            val previousLandscape = e.fromLandscape
            if (previousLandscape != null) {
                with (previousLandscape.contentWatcher) {
                    onStartSignal.remove(onContentStart)
                    onProgressSignal.removeListener(onProgressListener)
                    onErrorSignal.removeListener(onErrorListener)
                    onFinishSignal.removeListener(onFinishListener)
                }
                if (previousLandscape.hasPendingTasks()) {
                    previousLandscape.finishPendingTasks(false, true)
                }
            }
            val landscape = e.toLandscape ?: throw IllegalStateException("Required value was null.")
            with (landscape.contentWatcher) {
                onStartSignal.add(onContentStart)
                onProgressSignal.addListener(onProgressListener)
                onErrorSignal.addListener(onErrorListener)
                onFinishSignal.addListener(onFinishListener)
            }
            this.landscape = landscape
            loadingController.reset()
            val error = landscape.contentWatcher.error
            if (error != null) {
                startLoadingLandscape(true)
            }

            refreshView()
        }
    }

    // Reloads the landscape once the network is available again.
    private fun onConnectionChange() {
        // Only a connected state triggers anything; the subscription is dropped before reloading
        // so further network events are ignored.
        val monitor = NetworkMonitor.instance
        if (monitor.isConnected()) {
            if (reloadPending) {
                reloadPending = false
                monitor.events.remove(this::onConnectionChange)
            }
            val stage = stage ?: throw IllegalStateException("Required value was null.")
            // The reload is posted to the stage's thread controller instead of running inside the
            // network event.
            stage.threadController.post {
                startLoadingLandscape(true)
            }
        }
    }

    /**
     * Passes force through as the second argument of finishPendingTasks, with true as the first,
     * unlike the (false, true) used when detaching.
     */
    private fun startLoadingLandscape(force: Boolean) {
        landscape.finishPendingTasks(true, force)
        refreshView()
    }

    /**
     * Derives one of three states from the watcher: error (message plus retry), running (message
     * plus progress) or idle (all hidden). The panel's own visibility follows the message.
     */
    private fun refreshView() {
        val contentTask = landscape.contentWatcher
        val nestLandscape = landscapeNest.landscape
        val density = landscapeNest.stage?.uiManager?.getDensityScale() ?: throw IllegalStateException("Required value was null.")
        // The message wraps within the screen width minus 20 × density, e.g. 1080 − 40 = 1040 at
        // density 2.
        messageField.getLabel()?.setMaxWidth(AppBuildInfo.flags.screenWidth - 20 * density) ?: throw IllegalStateException("Required value was null.")
        val error = contentTask.error
        val landscapeInfo = nestLandscape.info
        val landscapeName = landscapeInfo?.manifest?.name
        val isMessageVisible: Boolean
        val isProgressVisible: Boolean
        if (error != null) {
            var message = Strings.get("Landscape")
            if (landscapeName != null) {
                message += " \"${Strings.get(landscapeName)}\""
            }
            val errorDescription = error.internalDetails
            // With internal details the message takes two lines, landscape name then the localized
            // details; otherwise it ends in the localized word for error.
            message = if (errorDescription != null) {
                """
                    $message
                    ${Strings.get(errorDescription)}
                    """.trimIndent()
            } else {
                "$message ${Strings.get("Error")}"
            }
            messageField.setText(message)
            isMessageVisible = true
            isProgressVisible = false
        } else if (contentTask.isRunning()) {
            val message = Strings.get("Loading landscape...")
            messageField.setText(message)
            isMessageVisible = true
            isProgressVisible = true
        } else {
            isMessageVisible = false
            isProgressVisible = false
        }
        messageField.isVisible = isMessageVisible
        // Progress stays hidden in the error state, even if the task still reports running.
        val isProgressVisible2 = isProgressVisible && contentTask.isRunning()
        progressBar.isVisible = isProgressVisible2
        var p = contentTask.units.toFloat() / contentTask.totalUnits
        if (p.isNaN()) {
            p = 0.0f
        }
        p *= 100f
        progressBar.setProgress(p)
        val isRetryVisible = error != null
        // An error without an error event throws in debug builds. Other builds log it with the
        // error's construction stack and the current log.
        if (error != null && contentTask.errorEvent == null) {
            val isTaskFinished = contentTask.isFinished()
            val logError = landscape
            val logStack = Log2.formatStackTrace(error.constructionStack)
            val log = LogFlags.instance.readLog()
            val logText = """
                    error=${error}, contentTask.isFinished()=${isTaskFinished}, landscape=$logError, error.constructionStack...
                    ${logStack}
                    log...
                    ${log}
                    """.trimIndent()
            if (DebugFlags.isDebug) throw IllegalStateException("LandscapePanel, contentTask.getErrorEvent() is null, $logText")
            DebugFlags.logError("LandscapePanel, contentTask.getErrorEvent() is null", logText)
        }
        retryButton.isVisible = isRetryVisible
        // Visibility follows the message alone; the retry button only appears together with the
        // error message.
        isVisible = if (forceHidden) false else isMessageVisible
        invalidate()

        revalidate()
    }

    // Watches the network only while a failed load waits for a connection.
    private fun checkRetryState() {
        val error = landscape.contentWatcher.error
        if (error != null) {
            val monitor = NetworkMonitor.instance
            if (monitor.isConnected()) {
                if (reloadPending) {
                    reloadPending = false
                    monitor.events.remove(this::onConnectionChange)
                }

                return
            }
            if (!reloadPending) {
                reloadPending = true
                monitor.events.add(this::onConnectionChange)
                return
            }

            return
        }

        if (!reloadPending) {
            return
        }

        reloadPending = false
        NetworkMonitor.instance.events.remove(this::onConnectionChange)
    }

    /**
     * Removes the network subscription before the base disposal so the monitor keeps no reference
     * to a disposed panel.
     */
    override fun doDispose() {
        loadingController.dispose()
        if (reloadPending) {
            reloadPending = false
            NetworkMonitor.instance.events.remove(this::onConnectionChange)
        }

        super.doDispose()
    }

    override fun doStageAdded() {
        super.doStageAdded()

        // Sets up the reconnect subscription if the landscape failed while the panel was off
        // stage.
        checkRetryState()
        val contentTask = landscape.contentWatcher
        val error = contentTask.error
        if (error != null) {
            // An error on a running task forces a reload; an error on a stopped task is reported
            // as a crash instead of reloaded.
            if (contentTask.isRunning()) {
                startLoadingLandscape(true)
            } else {
                CrashReporting.instance.report(IllegalStateException("contentTask.getError() != null, but task not running, contentTask.getError()=$error"))
            }
        }

        landscapeNest.landscapeChanged.add(onLandscapeChange)
        val l_ = this.landscape
        with (l_.contentWatcher) {
            onStartSignal.add(onContentStart)
            onProgressSignal.addListener(onProgressListener)
            onErrorSignal.addListener(onErrorListener)
            onFinishSignal.addListener(onFinishListener)
        }

        // Starts hidden; refreshView then shows it if there is a message to display.
        isVisible = false
        refreshView()
    }

    override fun doStageRemoved() {
        super.doStageRemoved()

        landscapeNest.landscapeChanged.remove(onLandscapeChange)
        val l_ = landscape
        with (l_.contentWatcher) {
            onStartSignal.remove(onContentStart)
            onProgressSignal.removeListener(onProgressListener)
            onErrorSignal.removeListener(onErrorListener)
            onFinishSignal.removeListener(onFinishListener)
        }
        // Pending tasks are flushed as the panel leaves the stage, since no listeners remain to
        // follow them.
        if (l_.hasPendingTasks()) {
            l_.finishPendingTasks(false, true)
        }
    }

    companion object {
        private fun buildContainer(stage: PixiStage): VerticalLayout {
            // Item spacing scales with density, e.g. 8 at density 2.
            val scale = stage.uiManager.getDensityScale()
            return VerticalLayout().apply {
                count = 5
                setItemSpacing(4 * scale)
            }
        }
    }
}
