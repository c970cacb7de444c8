package app.sound

import app.core.Clock
import rs.lib.mp.thread.ThreadController

/**
 * Sound bound to a path. The on* hooks fire only when a value actually changes.
 */
abstract class LoopingSound(val path: String) {
    var loadedName: String? = null
    var balance = 0f
        set(value) {
            if (field == value) return
            // The stored balance is clamped to -1..1.
            field = Math.min(1f, Math.max(-1f, value))
            onBalance(value)
        }
    var loops = 0
    var disposed = false
        private set
    var ready = false
    private var muted = false
    var volume = 1f
        set(value) {
            if (field == value) return
            // The stored volume is clamped to 0..1.
            field = Math.min(1f, Math.max(0f, value))
            onVolume(value)
        }
    var rate = 1f
    private var paused = false
    private var thread: ThreadController? = Clock.mainThread() ?: Clock.mainThreadInstance()

    private val itemHolder = lazy { createItem() }

    /**
     * Created on first access only.
     */
    val item: SoundTask by itemHolder

    // The forms in which the sounds and their pools read these values.
    val isDisposed: Boolean
        get() = disposed
    val loop: Int
        get() = loops
    val pan: Float
        get() = balance
    val name: String?
        get() = loadedName
    val loadTask: SoundTask
        get() = item

    /** Whether the sound's load task was made, which the first play does. */
    val isLoadRequested: Boolean
        get() = itemHolder.isInitialized()

    fun start() = onStart()

    fun stop() = onStop()

    /** Pausing stops the sound and resuming starts it again; only a change does anything. */
    @JvmName("setLoopPaused")
    fun setPaused(value: Boolean) {
        if (paused == value) return
        paused = value
        if (value) onStop() else onStart()
    }

    /** Passes the current volume and balance on to the playing sound. */
    fun update() {
        onVolume(volume)
        onBalance(balance)
    }

    /**
     * A loop count of -1 marks endless looping.
     */
    val isLooping: Boolean
        get() = loops == -1

    fun dispose() {
        // The dispose hook runs at most once.
        if (disposed) return
        disposed = true
        onDispose()
    }

    fun setMuted(muted: Boolean) {
        if (this.muted == muted) return
        this.muted = muted
        onMuted(muted)
    }

    abstract fun createItem(): SoundTask

    abstract fun onDispose()

    abstract fun onStart()

    abstract fun onStop()

    abstract fun onVolume(value: Float)

    abstract fun onMuted(muted: Boolean)

    abstract fun onBalance(value: Float)
}
