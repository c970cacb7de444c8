/*
 * Runs a child task under a timeout and finishes itself on whichever comes first. If the timer
 * ticks first, the task always ends with done() and timedOut set. If the child finishes first, its
 * outcome is mirrored. Child signals are subscribed in doStart, and doFinish unsubscribes them and
 * stops the timer.
 */
package rs.lib.mp.task

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.ObjectEventListener
import app.time.Timer

class DelayedTask(timeoutMillis: Long, childTask: Task2) : Task2() {
    @JvmField
    var timedOut: Boolean = false
    private val timer = Timer(timeoutMillis, 1)
    @JvmField
    var allowSkip: Boolean = false
    private var continueOnError: Boolean = false
    val childTask: Task2
    @JvmField
    var completeSignal: EventDispatcher = EventDispatcher()

    private val timerListener = object : ObjectEventListener<Timer> {
        override fun onEvent(value: Timer) { onTimer(value) }
    }

    init {
        this.childTask = childTask
        timer.onTick.addListener(this.timerListener)
    }

    var isContinueOnError: Boolean
    get() {
        return continueOnError
    }
    set(value) {
        continueOnError = value
    }

    override fun doFinish(e: TaskEvent) {
        timer.stop()
        timer.onTick.removeListener(this.timerListener)
        childTask.onErrorSignal.removeListener(this.errorListener)
        childTask.onFinishSignal.removeListener(this.finishListener)
        childTask.onProgressSignal.removeListener(this.progressListener)
        // The child is cancelled only when this task is cancelled; after a timeout the child keeps
        // running with its listeners detached.
        if (isCancelled && !childTask.isFinished) childTask.cancel()
    }

    override fun doStart() {
        // With allowSkip, a child that is not already running is never started, and this task
        // completes at once.
        if (allowSkip && !childTask.isRunning) {
            done()
            return
        }
        childTask.onErrorSignal.addListener(this.errorListener)
        childTask.onFinishSignal.addListener(this.finishListener)
        childTask.onProgressSignal.addListener(this.progressListener)
        if (!childTask.isRunning) childTask.start()
        timer.start()
    }

    private fun onTimer(e: Timer) {
        // A timeout discards any error recorded from the child so far, so the task still ends with
        // done().
        error = null
        errorEvent = null
        timedOut = true
        completeSignal.dispatch(null)
        done()
    }

    private val progressListener: ObjectEventListener<Event> = object : ObjectEventListener<Event> {
        override fun onEvent(value: Event) { onProgressSignal(value) }
    }

    private fun onProgressSignal(e: Event) {
        this.progress(childTask.units, childTask.totalUnits)
    }

    private val errorListener = object : ObjectEventListener<TaskEvent> {
        override fun onEvent(value: TaskEvent) { onErrorSignal(value) }
    }

    private fun onErrorSignal(e: TaskEvent) {
        this.retranslateOnError(e)
    }

    private val finishListener = object : ObjectEventListener<TaskEvent> {
        override fun onEvent(value: TaskEvent) { onFinishSignal(value) }
    }
    private fun onFinishSignal(e: TaskEvent) {
        // A cancelled child does not finish this task; it stays running until the timer ticks.
        if (childTask.isCancelled) return
        val error = childTask.error
        if (error != null) {
            // With continueOnError a failed child counts as success: a child error with
            // isContinueOnError true gives done() instead of errorFinish(error).
            if (this.isContinueOnError) {
                this.done()
            } else {
                this.errorFinish(error)
            }
            return
        }
        this.done()
    }
}
