/*
 * Declares the player interface that sound implementations fill in. Its factory turns a path
 * relative to the manager's assets path into a sound from SoundPoolFactory.
 */
package app.sound

import app.core.Clock
import rs.lib.mp.file.PathUtils
import rs.lib.mp.thread.ThreadController

abstract class AbstractSound (val manager: MathUtils) {
    private var enabled = true
    private var active = true
    private var volume = 1f
    private var pan = .5f
    /**
     * Captured at construction; building a sound with no main thread controller throws.
     */
    private val thread: ThreadController = Clock.mainThread() ?: error("Required value was null.")

    abstract fun getDuration(): Float
    abstract fun play()
    abstract fun stop()
    abstract val isPlaying: Boolean
    abstract fun setLooping(looping: Boolean)
    abstract fun setMuted(muted: Boolean)
    abstract fun setVolume(value: Float)
    abstract fun setPaused(paused: Boolean)
    abstract fun setPan(value: Float)

    // What a sound implementation does under the calls above: load its data, play or pause
    // (active), mute (enabled), report its position and release its player.
    abstract fun release()
    abstract val position: Float
    abstract fun startLoading()
    abstract fun setActive(value: Boolean)
    abstract var isEnabled: Boolean

    companion object SoundFactory {
        fun create(manager: MathUtils, relativePath: String): AbstractSound {
            val p = "assets://${manager.assetsPath}/${relativePath}"
            val path = if (PathUtils.getExtension(p) == null) p + ".mp3" else p
            return SoundPoolFactory.createSound(manager, path)
        }
    }
}
