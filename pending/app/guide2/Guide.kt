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
            // Reading root cancels every task queued on the GL thread controller before returning
            // the home view.
            model2.glThreadController.cancelAll()
            return model2.glView.homeView
        }

    protected val model2: YoWindow get() = host.win
    protected var finalized = false

    // Remember whether the timer was running so it can be resumed later
    private val stageAction = {
        ready = timer.isRunning
        timer.stop()
        refreshState()
    }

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

    private fun isBlocked(): Boolean {
        return model2.isPaused || model2.gameController.isBusy || model2.hasNativeWindows || model2.mode != YoWindow.UiMode.REGULAR
    }

    protected open fun onStart() {
    }

    protected abstract fun onEnable()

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
        Clock.instance.cancelAll()
        val blocked = isBlocked()
        // lastReady holds the last blocked state, so onShow and onHide fire only when that state
        // changes; a blocked window calls onShow.
        if (lastReady == blocked) return

        lastReady = blocked
        if (blocked) {
            onShow()
        } else {
            onHide()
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
        // This guard makes dismiss idempotent; complete() calls it again at the end.
        if (finalized) return

        finalized = true
        timer.stop()
        timer.events.addOnceListener(this::onTimeout)

        if (active) {
            finish()
        }

        onDismissed()
    }

    protected open fun onDismissed() {
    }

    fun complete() {
        // Completing twice is reported to crash reporting instead of throwing, and the second call
        // has no other effect.
        if (!active) {
            CrashReporting.instance.setStringKey("this", this.toString())
            CrashReporting.instance.recordException(IllegalStateException("Guide was finished, skipped"))
            return
        }

        active = false
        timer.stop()
        model2.stageEvent.remove(stageAction)
        model2.layoutEvent.remove(layoutAction)
        model2.locationEvent.remove(this::onWindowModeChange)
        model2.gameController.events.removeListener(settingsListener)
        model2.cameraEvent.remove(cameraAction)
        model2.zoomEvent.remove(zoomAction)

        // onStart runs after every listener is removed, so subclass cleanup cannot trigger
        // refreshState again.
        onStart()

        host.onGuideFinished(this)
        events.fire(this)
        // Dismiss comes last so that host.onGuideFinished and the listeners see the guide while it
        // is still not finalized.
        dismiss()
    }

    fun onTimeout(e: Timer) {
        timedOut = true
        onStopRequested()
    }

    fun restartTimer(delay: Long) {
        // The timer is reset before the delay changes, so a restart always counts the full new
        // delay.
        timer.reset()
        timer.delay = delay
        timer.start()
    }

    fun start2() {
        active = true
        model2.stageEvent.add(stageAction)
        model2.layoutEvent.add(layoutAction)
        model2.locationEvent.add(this::onWindowModeChange)
        model2.gameController.events.addListener(settingsListener)
        model2.cameraEvent.add(cameraAction)
        model2.zoomEvent.add(zoomAction)
        // Seeding lastReady with the current state means no onShow or onHide fires until the
        // blocked state first changes.
        lastReady = isBlocked()
        onEnable()
    }

    init {
        timer.events.add(this::onTimeout)
    }

    private fun onWindowModeChange() {
        Clock.instance.runLater {
            refreshState()
        }
    }
}
