package app.street

import app.random.RandomUtils
import app.core.Size
import landscape.LandscapeDelta
import app.script.TimeoutScript as DelayScript
import app.script.MotionTween
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.event.DataEvent

/**
 * Base class for spawners which are script enabled.
 */
public abstract class ScriptedSpawner(protected val streetLife: StreetLife) {

    /**
     * Whether the spawner has been started.
     */
    private var active: Boolean = false

    /**
     * Delay script which will do ticks.
     */
    protected lateinit var delayScript: DelayScript

    /**
     * Random range for the spawn interval.
     */
    @JvmField
    protected var delayRange: Size? = null

    /**
     * Shared by start and stop so the same instance can be removed from the context's onChange
     * signal.
     */
    private val contextListener = ObjectEventListener<DataEvent> { value ->
        val delta = value.data as LandscapeDelta
        val moment = delta.momentDelta?.moment
        // Only moment changes can flip canRun, so only then is the delay script started or
        // cancelled to match.
        if (moment == true) {
            updateForCondition()
        }

        // Subclasses see every context change, moment or not, while the listener is registered.
        onContextChanged(delta)
    }

    private val delayListener = ObjectEventListener<MotionTween.FinishEvent> {
        // A cancelled delay still fires finish; spawning then would revive a spawner that was just
        // paused or stopped.
        if (delayScript.isCancelled) {
            return@ObjectEventListener
        }

        // Timer-driven spawns pass true, so objects enter from the street edges instead of
        // appearing mid-street.
        spawn(true)
        refreshDelay()
    }

    public fun stop() {
        // Runs before the active check, so subclasses reset even if start was never called.
        onPrepare()
        // Without start, delayScript is uninitialized and touching it would throw.
        if (!active) return

        delayScript.onFinishSignal.remove(delayListener)

        if (delayScript.isRunning) {
            delayScript.cancel()
        }

        val landscapeDelta = streetLife.context.changeEvent
        landscapeDelta.remove(this.contextListener)
    }

    /**
     * Subclasses should override to reset their state. Called at the beginning of [stop],
     * also when the spawner was never started.
     *
     * Note: This should only reset state, because it can be called multiple times.
     */
    protected open fun onPrepare() {

    }

    /**
     * Subclasses should override and return true if it is safe to start spawning objects. For example if
     * objects shouldn't be spawned at night.
     */
    protected open fun canRun(): Boolean = true

    /**
     * Override to prepare what is needed before spawning. Called at the beginning of [start].
     */
    protected open fun onBeforeStart() {

    }

    /**
     * Override to handle landscape context changes. **Will not** be called when the spawner is stopped.
     */
    protected open fun onContextChanged(delta: LandscapeDelta) {

    }

    /**
     * Subclasses should override and return the count of elements that should be spawned when the spawner starts.
     */
    protected abstract fun getTargetCount(): Int

    /**
     * Subclasses should override to implement a single spawn action.
     */
    protected abstract fun spawnOne(isIntro: Boolean)

    protected fun spawnAll() {
        val count = getTargetCount()
        (0 until count).forEach { spawn(false) }
    }

    /**
     * Any running delay is cancelled first so only one pending tick exists; delayRange must be set
     * before this is called.
     */
    protected fun refreshDelay() {
        if (delayScript.isRunning) {
            delayScript.cancel()
        }

        // The interval is drawn anew each time, e.g. a range of 5000..120000 ms gives a fresh wait
        // per spawn.
        val interval = RandomUtils.randomLongInRange(delayRange!!)
        delayScript.setDelay(interval)
        delayScript.start()
    }

    public fun spawn(isIntro: Boolean) = spawnOne(isIntro)

    public fun start() {
        // Set before anything else so stop can undo a start even if a later step throws.
        active = true
        onBeforeStart()

        val ticker = streetLife.context.renderer.frameTimer
        // 1 second
        delayScript = DelayScript(1_000L)
        delayScript.setTicker(ticker)
        delayScript.onFinishSignal.add(delayListener)

        // Creating the script does not run it; refreshDelay starts it only when canRun holds.
        delayScript.setEnabled(true)

        val landscapeDelta = streetLife.context.changeEvent
        landscapeDelta.add(this.contextListener)

        // When conditions are bad at start, nothing spawns until a moment change makes
        // updateForCondition start the delay.
        if (canRun()) {
            spawnAll()
            refreshDelay()
        }
    }

    protected fun updateForCondition() {
        val shouldBeRunning = canRun()
        // Acts only on a mismatch, so a running delay is not restarted and its remaining time is
        // kept.
        if (shouldBeRunning != delayScript.isRunning) {
            if (shouldBeRunning) {
                refreshDelay()
            } else {
                delayScript.cancel()
            }
        }
    }

}
