package sound.ambient

import app.sound.MathUtils
import app.sound.SoundManager
import app.sound.SoundPoolFactory
import app.time.SoundEventQueue

/**
 * Base of a background sound player: [start] and [stop] turn it on and off, and while it is on it
 * plays through a pool of the sound service and schedules its sounds on its own queue, which
 * drops what is still pending when it stops.
 */
abstract class BackgroundController(private val manager: MathUtils) {
    /** True between [start] and [stop]. */
    var enabled = false
        private set

    private val queue = SoundEventQueue()
    private var pool: SoundManager? = null

    fun start() {
        if (enabled) return
        enabled = true
        pool = SoundPoolFactory.createPool(manager)
        queue.setRunning(true)
        onStart()
    }

    fun stop() {
        if (!enabled) return
        onStop()
        enabled = false
        queue.stop()
        pool?.dispose()
        pool = null
    }

    protected abstract fun onStart()

    protected abstract fun onStop()

    /** The queue the player's delayed sounds wait on. */
    protected fun soundManager(): SoundEventQueue = queue

    /** The pool sounds start in; null while stopped. */
    protected fun soundPool(): SoundManager? = pool

    /** The sound service's volume, 0 to 1, that every clip is scaled by. */
    protected fun masterVolume(): Float = manager.volume
}
