/*
 * Defers a guide's onLaunch until its launch timer ticks while the guide is not paused, or runs it
 * at once when launchOnStart is set. Each event from the GL view before launch resets and restarts
 * that timer, which postpones launch. Until launch, pause and resume create or drop the timer
 * through syncTimer; after launch they do nothing. Finishing removes the view listener and the
 * timer, and log collects state lines that are used in exception messages.
 */
package app.guide2

import app.time.Timer
import app.core.Clock
import app.core.DebugFlags
import rs.lib.mp.event.ObjectEventListener

abstract class TimerGuide(host: GuideController) : Guide(host) {
    private var myTimer: Timer? = null
    var launchOnStart = false
    private var myIsLaunched = false
    private val timer_launchListener: ObjectEventListener<Any> = object : ObjectEventListener<Any> {
        override fun onEvent(event: Any) {
            log +=
                """
            doViewTouch(), myTimer=$myTimer, myIsLaunched=$isLaunched, paused=${window.isPaused}
            
            """.trimIndent()
            // Ignored once launched or while paused; a missing timer throws only when
            // DebugFlags.isDebug is set.
            if (!isLaunched && !isPaused) {
                if (myTimer == null) {
                    if(!DebugFlags.isDebug) return
                    throw RuntimeException(
                        """
    myTimer is null. this=$this, myIsDisposing=$isDisposing, myIsCancelled=$isCancelled, myIsRunning=$isRunning
    log...$log
    """.trimIndent())
                }
                val timer = checkNotNull(myTimer)
                timer.reset()
                timer.start()
            }
        }
    }
    private val startedListener: ObjectEventListener<Any> = object : ObjectEventListener<Any> {
        override fun onEvent(event: Any) {
            if(isPaused) return
            // A tick after launch throws, with log attached.
            if (isLaunched) {
                throw IllegalStateException("Already launched, log...\n$log")
            }
            launch(true)
            onLaunch()
        }
    }
    private var myStartTime: Long = 0
    private fun launch(isLaunched: Boolean) {
        this.myIsLaunched = isLaunched
        myStartTime = Clock.currentTimeMillis()
    }

    /**
     * Keeps the launch timer running only while the guide is not paused.
     */
    private fun syncTimer() {
        val isActive = myTimer != null && myTimer!!.isRunning()
        // Returns when the timer already matches the pause state: paused with no running timer, or
        // unpaused with one. Example: unpaused with no timer gives false == true, which is not
        // equal, so a new timer starts; paused with a running timer gives true == false, so it is
        // stopped and dropped.
        if (isPaused == !isActive) return
        if (!isActive) {
            // A stopped timer must already have been set to null, as doFinish and the paused
            // branch do.
            check(myTimer == null) { "myTimer is already created" }
            myTimer = createTimer()
            myTimer!!.onTick.add(startedListener)
            myTimer!!.start()
        } else {
            if (myTimer == null) return
            myTimer!!.onTick.remove(startedListener)
            myTimer!!.stop()
            myTimer = null
        }
    }

    private fun createTimer(): Timer {
        return Timer(5000, 1)
    }

    protected override fun doFinish() {
        window.glView.eventDispatcher.remove(timer_launchListener)
        log += "doFinish(), myTimer=myTimer\n"
        if(myTimer == null) return
        val timer = checkNotNull(myTimer)
        timer.stop()
        timer.onTick.remove(startedListener)
        myTimer = null
    }

    protected override fun doStart() {
        window.glView.eventDispatcher.add(timer_launchListener)
        log += "doStart(), paused=${isPaused}\n"
        if (launchOnStart) {
            launch(true)
            onLaunch()
        } else {
            syncTimer()
        }
    }

    protected override fun doDispose() {
    }

    protected override fun doPaused() {
        log += "doPaused(), myTimer=${myTimer}\n"
        if (myIsLaunched) return
        syncTimer()
    }

    protected override fun doResumed() {
        log += "doResumed(), launched=$myIsLaunched, myTimer=${myTimer}\n"
        if (myIsLaunched) return
        syncTimer()
    }

    protected abstract fun onLaunch()

    protected var log = ""

    protected val launchTimestamp: Long
        get() = myStartTime

    val isLaunched: Boolean
        get() = myIsLaunched
}
