/*
 * Drives a clock's hands and chimes from the landscape moment. A Timer(1000) feeds tickListener,
 * which calls updateHands, and the handles are told to update only when the minute index changes.
 * Ticking runs only while the moment is live and the clock is visible, and this is checked again
 * on each moment change and each setVisible call. A tap on the container plays a cuckoo chime, and
 * dispose detaches the tap handler, the listeners, the handles and the chimes.
 */
package app.clock2

import app.chimes.ChimeController
import landscape2.Landscape
import app.time.Ticker
import app.time.Timer
import app.ui3.TapListener
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.PixiEvent
import rs.lib.mp.time.Moment

class ClockController(landscape: Landscape, private val container: DisplayObjectContainer) {
    val moment: Moment
    val ticker: Ticker
    private val timer: Timer
    private val chimes: ChimeController
    private val handles = ArrayList<ClockHandle>()
    private var running = false
    private var visible = false
    /**
     * Last minute index passed to the handles, compared in updateHands to skip repeated updates.
     */
    private var lastMinute = 0L
    private val interactionHandler = TapListener()

    private val timeListener = object : ObjectEventListener<Moment> {
        override fun onEvent(value: Moment) {
            updateTicking()
        }
    }

    private val tickListener = object : ObjectEventListener<Timer> {
        override fun onEvent(value: Timer) {
            val localTime = moment.localTime
            updateHands(localTime)
        }
    }

    private val touchListener = object : TapListener.TapHandler() {
        override fun onTap(event: PixiEvent) {
            onTouched()
        }
    }

    init {
        val context = landscape.context
        ticker = context.renderer.ticker
        moment = context.moment
        timer = Timer(1000)
        moment.onChange.add(timeListener)
        chimes = ChimeController(context.soundManager, context)

        handles.add(ClockHandle(this, "hours", container.getChildByName("hour_handle")))
        handles.add(ClockHandle(this, "minutes", container.getChildByName("minute_handle")))
        container.isInteractive = true
        interactionHandler.attach(container, touchListener)

        updateTicking()
    }

    private fun onTouched() {
        chimes.playCuckooChime()
    }

    private fun updateHands(time: Long) {
        // Whole-minute index, so for example time 125000 gives 125000 / 60000 = 2 and every tick
        // inside the same minute returns early.
        val minute = time.toDouble().div(60000L).toLong()
        if (lastMinute == minute) return
        lastMinute = minute
        for (handle in handles) {
            handle.updateFromTime(time)
        }
    }

    private fun updateTicking() {
        // State changes only on a transition, so tickListener is never added twice, and on start
        // the hands are synced at once instead of on the first tick.
        val running = moment.isLive() && visible
        if (this.running == running) return
        this.running = running
        timer.enabled = running
        if (running) {
            timer.event.add(tickListener)
            updateHands(moment.localTime)
        } else {
            timer.event.remove(tickListener)
        }
    }

    fun dispose() {
        interactionHandler.detach()
        moment.onChange.remove(timeListener)
        for (handle in handles) {
            handle.stop()
        }
        // tickListener is attached only while running, so it is removed only then.
        if (running) {
            timer.event.remove(tickListener)
            timer.stop()
        }
        chimes.dispose()
    }

    fun setVisible(value: Boolean) {
        if (visible == value) return
        // Chimes follow visibility on their own, even when the moment is not live.
        chimes.setEnabled(value)
        visible = value
        updateTicking()
    }

    /**
     * Does nothing while stopped, and when running it still passes through the per-minute check in
     * updateHands.
     */
    fun refreshHands() {
        if (running) {
            updateHands(moment.localTime)
        }
    }
}
