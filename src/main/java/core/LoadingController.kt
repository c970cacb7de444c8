package core

import app.core.Log2
import app.time.Timer
import kotlin.math.min

/**
 * Retries a failed load after a growing pause. [retry] schedules one call of the reload callback,
 * 2 s after the first failure and twice as long after each further one, up to a minute; [reset]
 * forgets the failures after a load went through or a fresh load started, and drops a waiting
 * retry; [cancel] drops a waiting retry only. [isLoading] is true while a retry waits to run.
 */
class LoadingController(private val reload: () -> Unit) {
    /** Names the owner in the log lines. */
    var logName: String = "LoadingController"

    private var attempts = 0
    private var disposed = false
    private var held = false
    private var lastDelay = FIRST_DELAY_MS
    private val timer = Timer(FIRST_DELAY_MS, 1)

    init {
        timer.onTick.listen { onTimer() }
    }

    val isLoading: Boolean
        get() = timer.isRunning()

    var isEnabled = true
        set(value) {
            if (field == value) return
            field = value
            if (!value) {
                held = held || timer.isRunning()
                timer.reset()
            } else if (held && !disposed) {
                held = false
                timer.schedule(lastDelay)
            }
        }

    fun retry() {
        if (disposed) return
        // 2 s, 4 s, 8 s ... at most 60 s.
        val delay = min(FIRST_DELAY_MS shl min(attempts, 5), MAX_DELAY_MS)
        attempts++
        lastDelay = delay
        if (!isEnabled) {
            held = true
            return
        }
        Log2.debug(logName, "retry: attempt $attempts in $delay ms")
        timer.reset()
        timer.schedule(delay)
    }

    fun cancel() {
        held = false
        timer.reset()
    }

    fun reset() {
        attempts = 0
        held = false
        timer.reset()
    }

    fun dispose() {
        disposed = true
        timer.dispose()
    }

    private fun onTimer() {
        if (disposed) return
        reload()
    }

    private companion object {
        const val FIRST_DELAY_MS = 2000L
        const val MAX_DELAY_MS = 60000L
    }
}
