/*
 * Provides the shared lifecycle for guides shown over the host window. start2 marks the guide
 * active and subscribes to the window's pause, resume, mode, game-change and native-window events.
 * Each of these re-checks whether the window is blocked and, when that changes, calls the hide or
 * show hooks. complete unsubscribes, runs the finishing hooks, notifies the host and the events
 * listeners, then dismiss finalizes. complete is meant to follow start2 exactly once.
 */
package app.guide2

import app.main.YoWindow
import app.tablet.WeatherHomeView
import app.telemetry.CrashReporting
import app.time.Timer
import app.core.Clock
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.ObjectEventListener

abstract class Guide(protected val host: GuideController) {
    var active = false
    var finishRequested = false
    var events = EventDispatcher()
    private val timer = Timer(1000L, 1)
    var timedOut = false
    private var ready = false
    protected var lastReady: Boolean = false

    protected val root: WeatherHomeView
        get() {
            // Reading root checks that the caller is on the GL thread, where the home view lives.
            model2.glThreadController.clear()
            return model2.glView.screen
        }

    protected val model2: YoWindow get() = host.win
    protected var finalized = false

    // The task-style names that the guides read: window is the host window.
    val window: YoWindow get() = host.win
    val onFinish: EventDispatcher get() = events
    val isActive: Boolean get() = active
    val isRunning: Boolean get() = active
    val isCancelled: Boolean get() = finishRequested
    val isFinalized: Boolean get() = finalized
    val isDisposing: Boolean get() = finalized
    /**
     * isPaused reports the blocked state last stored by start2 or refreshState, not a separate
     * pause flag.
     */
    val isPaused: Boolean get() = lastReady

    // Remember whether the timer was running so it can be resumed later
    private val stageAction = {
        ready = timer.isRunning
        timer.stop()
        refreshState()
    }

    /**
     * On resume the timer restarts only if stageAction found it running at pause, so a stopped or
     * already fired timer stays stopped.
     */
    private val layoutAction = {
        if (ready) {
            timer.start()
        }
        refreshState()
    }

    private val settingsListener = object : ObjectEventListener<Any?> {
        override fun onEvent(value: Any?) {
            refreshState()
        }
    }

    private val cameraAction = {
        refreshState()
    }

    /**
     * Any one of these conditions blocks the guide; start2 and refreshState use the result to
     * choose between the hide and show hooks.
     */
    private fun isBlocked(): Boolean {
        return model2.isPaused || model2.gameController.isStarting || model2.isNativeWindowOpen() || model2.mode != YoWindow.UiMode.REGULAR
    }

    protected open fun onStart() {
    }

    protected open fun onEnable() {}

    protected open fun doStart() {}

    protected open fun doFinish() {}

    protected open fun doDispose() {}

    protected open fun doPaused() {}

    protected open fun doResumed() {}

    protected open fun onShow() {}

    protected open fun onHide() {
    }

    protected open fun onStopRequested() {
        complete()
    }

    private val zoomAction = {
        refreshState()
    }

    private fun refreshState() {
        Clock.instance.clear()
        val blocked = isBlocked()
        // lastReady holds the last blocked state, so onShow and onHide fire only when that state
        // changes; a blocked window calls onHide.
        if (lastReady == blocked) return

        lastReady = blocked
        if (blocked) {
            onHide()
            doPaused()
        } else {
            onShow()
            doResumed()
        }
    }

    fun finish() {
        finishRequested = true
        complete()
    }

    fun cancelTimer() {
        timer.stop()
    }

    fun dismiss() {
        // finalized is set before finish runs, so the nested complete call's own dismiss returns
        // here at once instead of recursing.
        if (finalized) return

        finalized = true
        timer.stop()
        timer.events.addOnce(this::onTimeout)

        if (active) {
            finish()
        }

        onDismissed()
        doDispose()
    }

    protected open fun onDismissed() {
    }

    fun complete() {
        // A second or premature complete is reported to crash reporting and otherwise ignored,
        // which is why listeners in subclasses check active first.
        if (!active) {
            CrashReporting.instance.setStringKey("this", this.toString())
            CrashReporting.instance.recordException(IllegalStateException("Guide was finished, skipped"))
            return
        }

        active = false
        timer.stop()
        model2.pauseEvent.remove(stageAction)
        model2.resumeEvent.remove(layoutAction)
        model2.modeChangeEvent.remove(this::onWindowModeChange)
        model2.gameController.changeSignal.removeListener(settingsListener)
        model2.nativeWindowOpenEvent.remove(cameraAction)
        model2.nativeWindowCloseEvent.remove(zoomAction)

        // These hooks run after unsubscribing, so a subclass cleaning up here gets no further
        // pause, mode or window callbacks.
        onStart()
        doFinish()

        host.onGuideFinish(this)
        events.fire(this)
        dismiss()
    }

    /**
     * The timer fires this; subclasses choose the outcome through onStopRequested, which by
     * default completes the guide.
     */
    fun onTimeout(e: Timer) {
        timedOut = true
        onStopRequested()
    }

    fun restartTimer(delay: Long) {
        timer.reset()
        timer.delay = delay
        timer.start()
    }

    fun start2() {
        active = true
        model2.pauseEvent.add(stageAction)
        model2.resumeEvent.add(layoutAction)
        model2.modeChangeEvent.add(this::onWindowModeChange)
        model2.gameController.changeSignal.addListener(settingsListener)
        model2.nativeWindowOpenEvent.add(cameraAction)
        model2.nativeWindowCloseEvent.add(zoomAction)
        // Seeding lastReady with the current state means no show or hide hook fires at start; the
        // first one comes on the next change.
        lastReady = isBlocked()
        onEnable()
        doStart()
    }

    init {
        timer.events.add(this::onTimeout)
    }

    private fun onWindowModeChange() {
        // refreshState is deferred to a later tick rather than run inside the mode-change
        // dispatch.
        Clock.instance.runLater {
            refreshState()
        }
    }
}
