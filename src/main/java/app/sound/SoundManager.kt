/*
 * Caches looping sounds by path on the main thread and leaves creation, starting, pausing and
 * disposal to subclasses.
 */
package app.sound

import app.core.Clock
import rs.lib.mp.thread.ThreadController

abstract class SoundManager(val manager: MathUtils) {
    var disposed = false
        private set
    var accepting = true
    private var paused = false
    val isDisposed: Boolean
        get() = disposed
    val isAccepting: Boolean
        get() = accepting
    val isPaused: Boolean
        get() = paused
    protected val sounds = HashMap<String, LoopingSound>()
    protected val thread: ThreadController = Clock.mainThread() ?: error("Required value was null.")

    companion object {
        // Each call makes a fresh pool and so a fresh sound. loops -1 makes the sound report
        // isLooping, and ready is set up front.
        fun create(manager: MathUtils, path: String): LoopingSound {
            val result = SoundPoolFactory.createPool(manager)
            result.accepting = false
            val item = result.getOrCreateSound(path)
            item.loops = -1
            item.ready = true
            return item
        }
    }

    /**
     * Sounds are disposed and the map emptied before onDispose, so subclass cleanup sees no cached
     * sounds.
     */
    fun dispose() {
        disposed = true
        for (m in sounds.values) {
            m.dispose()
        }
        sounds.clear()
        onDispose()
    }

    /**
     * Must run on the main thread. A repeated path returns the same instance, so createSound runs
     * once per path.
     */
    fun getOrCreateSound(path: String): LoopingSound {
        thread.checkThread()
        var result = sounds[path]
        if (result == null) {
            result = createSound(path)
            sounds[path] = result
        }
        return result
    }

    fun createSoundForPlay(path: String): LoopingSound {
        accepting = false
        val m = getOrCreateSound(path)
        m.loops = -1
        return m
    }

    /**
     * onPaused fires only on a change.
     */
    fun setPaused(paused: Boolean) {
        if (this.paused == paused) return
        this.paused = paused
        onPaused(paused)
    }

    abstract fun startSound(name: String, volume: Float, pan: Float, loops: Int = 0)

    abstract fun createSound(path: String): LoopingSound

    abstract fun onDispose()

    abstract fun onPaused(paused: Boolean)
}
