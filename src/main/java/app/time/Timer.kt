package app.time

import android.os.Handler
import android.os.Looper
import rs.lib.mp.thread.ThreadControllerRegistry
import rs.lib.mp.thread.ThreadController
import rs.lib.mp.event.EventDispatcher

/**
 * Ticks every [delay] ms once started, on the thread that started it (a thread without a looper,
 * such as the GL thread, gets its ticks through its thread controller). Each tick dispatches the
 * timer itself to [onTick]'s listeners. With a [repeatCount] above 0 the timer stops by itself
 * after that many ticks; 0 ticks until stopped.
 */
class Timer @JvmOverloads constructor(mspf: Long, repeatCount: Int = 0) {
    /** Fired on each tick, with this timer as the data. */
    @JvmField
    val onTick = EventDispatcher()

    // The names callers use for the same dispatcher.
    val event: EventDispatcher get() = onTick
    val tickEvent: EventDispatcher get() = onTick
    val timerEvent: EventDispatcher get() = onTick
    val dispatcher: EventDispatcher get() = onTick
    val eventDispatcher: EventDispatcher get() = onTick
    val events: EventDispatcher get() = onTick
    val tick: EventDispatcher get() = onTick

    /** The period between ticks, ms. */
    @set:JvmName("assignDelay")
    @get:JvmName("delayMs")
    var delay: Long = mspf
        set(value) {
            if (field == value) return
            field = value
            // A running timer waits the new period from now on.
            if (isRunning) scheduleNext()
        }

    fun getDelay(): Long = delay

    fun setDelay(value: Long) {
        delay = value
    }

    @set:JvmName("assignPeriod")
    @get:JvmName("periodMs")
    var period: Long
        get() = delay
        set(value) {
            delay = value
        }

    fun setPeriod(value: Long) {
        delay = value
    }

    fun setInterval(value: Long) {
        delay = value
    }

    /** Ticks before the timer stops by itself; 0 for no limit. */
    @set:JvmName("assignRepeatCount")
    var repeatCount: Int = repeatCount

    fun setRepeatCount(value: Int) {
        repeatCount = value
    }

    /** Ticks since the last start from a reset. */
    var currentCount: Int = 0
        private set

    fun getTickCount(): Int = currentCount

    /** Milliseconds the timer has run through since the last start from a reset: ticks times delay. */
    val time: Long
        get() = currentCount * delay

    private var handler: Handler? = null

    /** The starting thread's controller when that thread has no looper. */
    private var thread: ThreadController? = null

    private val tickRunnable = Runnable { thread?.invokeOnThread { onTimer() } ?: onTimer() }

    private var runningState = false

    @get:JvmName("isRunningValue")
    @set:JvmName("assignIsRunning")
    var isRunning: Boolean
        get() = runningState
        set(value) {
            if (value) start() else stop()
        }

    @set:JvmName("assignRunning")
    var running: Boolean
        get() = isRunning
        set(value) {
            isRunning = value
        }

    @set:JvmName("assignEnabled")
    var enabled: Boolean
        get() = isRunning
        set(value) {
            isRunning = value
        }

    fun isRunning(): Boolean = runningState

    /** Paused is stopped without a reset: unpausing goes on with the tick count. */
    @get:JvmName("isPausedValue")
    var isPaused: Boolean
        get() = !isRunning
        set(value) {
            isRunning = !value
        }

    /** A tag that the owner keeps with the timer (what the next tick is for). */
    private var state: String? = null

    fun getState(): String? = state

    fun setState(value: String?) {
        state = value
    }

    /** The period, ms. */
    val duration: Long get() = delay

    /** The period, seconds. */
    fun getSeconds(): Float = delay / 1000f

    /** The ms between two ticks: the period. */
    fun elapsed(): Long = delay

    fun elapsedMs(): Long = delay

    fun getDeltaMs(): Long = delay

    fun deltaTime(): Long = delay

    /** The ticks so far; times [deltaTime] it gives the ms since the start. */
    fun currentTime(): Int = currentCount

    /** Ticks once after [delayMs] from now (or every [delayMs], with no repeat limit). */
    fun schedule(delayMs: Long) {
        stop()
        delay = delayMs
        start()
    }

    fun start() {
        if (isRunning) return
        runningState = true
        scheduleNext()
    }

    fun stop() {
        if (!isRunning) return
        runningState = false
        handler?.removeCallbacks(tickRunnable)
    }

    /** Stops the timer and zeroes its tick count. */
    fun reset() {
        stop()
        currentCount = 0
    }

    /** Starts afresh: a full period before the next tick and the count from 0. */
    fun restart() {
        reset()
        start()
    }

    fun resume() = start()

    fun setEnabled(value: Boolean) {
        isRunning = value
    }

    fun setRunning(value: Boolean) {
        isRunning = value
    }

    fun setActive(value: Boolean) {
        isRunning = value
    }

    fun setTicking(value: Boolean) {
        isRunning = value
    }

    fun dispose() {
        stop()
        onTick.clear()
    }

    private fun scheduleNext() {
        val h = handler ?: Handler(Looper.myLooper() ?: Looper.getMainLooper().also { thread = ThreadControllerRegistry.getCurrentController() }).also { handler = it }
        h.removeCallbacks(tickRunnable)
        h.postDelayed(tickRunnable, delay)
    }

    private fun onTimer() {
        if (!isRunning) return
        currentCount++
        val last = repeatCount > 0 && currentCount >= repeatCount
        if (last) {
            runningState = false
        } else {
            scheduleNext()
        }
        onTick.fire(this)
    }
}
