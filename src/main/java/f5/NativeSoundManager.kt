/*
 * Plays sounds through an Android SoundPool that is created in a task posted to the main thread,
 * so `native` stays uninitialized until that task runs. updateAutoPause and onDispose check
 * isInitialized before using it. Sound maps belong to the manager's `thread`, while SoundPool
 * setup, listeners and pause handling run on the main thread. registerSound and onDispose pass
 * work between those threads with post. The pause flag and the manager's volume together decide
 * whether SoundPool streams are auto-paused.
 */
package f5

import android.media.AudioAttributes
import android.media.AudioManager
import android.media.SoundPool
import android.util.SparseArray
import app.core.Clock
import app.sound.LoopingSound
import app.sound.MathUtils
import app.sound.SoundManager
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.ObjectEventListener

class NativeSoundManager(manager: MathUtils, val streamType: Int = AudioManager.STREAM_MUSIC): SoundManager(manager) {
    /**
     * Assigned only by the task posted from init.
     */
    lateinit var native: SoundPool
    private var paused2 = false
    /**
     * Keyed by SoundPool sound id; filled on `thread` through registerSound. SparseArray.put
     * replaces any earlier sound with the same id.
     */
    private val soundsById = SparseArray<PoolSound>()
    val loadCompleteEvent = EventDispatcher()

    /**
     * Kept in a field so the same instance can be detached in onDispose.
     */
    private val loadListener = SoundPool.OnLoadCompleteListener { _, soundID: Int, status: Int ->
        handleLoadComplete(soundID, status)
    }

    /**
     * The same instance is added in init and removed in onDispose. Events that arrive after
     * disposal are ignored.
     */
    private val pauseListener = object: ObjectEventListener<Any?> {
        override fun onEvent(e: Any?) {
            Clock.mainThreadInstance().checkThread()
            if (isDisposed) return
            updateAutoPause()
        }
    }

    /**
     * At most 8 streams play at once. The legacy stream type comes from the constructor and
     * defaults to STREAM_MUSIC.
     */
    init {
        instanceCount++

        Clock.mainThreadInstance().post {
            manager.events.addListener(pauseListener)
            val builder = SoundPool.Builder()
            builder.setMaxStreams(8)
            val attributesBuilder = AudioAttributes.Builder()
            attributesBuilder.setLegacyStreamType(streamType)
            builder.setAudioAttributes(attributesBuilder.build())
            native = builder.build()
            native.setOnLoadCompleteListener(loadListener)
        }
    }

    private fun handleLoadComplete(soundID: Int, status: Int) {
        Clock.mainThreadInstance().checkThread()
        // status is passed on unchanged for listeners to interpret.
        loadCompleteEvent.fire(LoadCompleteEvent(soundID, status))
    }

    /**
     * Runs on `thread`: it disposes each sound and clears both maps there, then posts the
     * SoundPool release and listener removal to the main thread.
     */
    override fun onDispose() {
        thread.checkThread()
        instanceCount--
        val it = sounds.iterator()
        while (it.hasNext()) {
            val poolSound: LoopingSound = it.next().value
            poolSound.dispose()
        }
        sounds.clear()
        soundsById.clear()
        Clock.mainThreadInstance().post {
            if (this::native.isInitialized) {
                native.setOnLoadCompleteListener(null)
                native.release()
            }
            manager.events.removeListener(pauseListener)
        }
    }

    /**
     * paused2 is touched only on the main thread, so the change is posted there. It is dropped if
     * disposal has already happened.
     */
    override fun onPaused(paused: Boolean) {
        Clock.mainThreadInstance().post {
            if (isDisposed) return@post
            paused2 = paused
            updateAutoPause()
        }
    }

    // Pauses all streams while paused or muted, resumes them otherwise
    private fun updateAutoPause() {
        Clock.mainThreadInstance().checkThread()
        if (!isAccepting) return
        // Only a volume of exactly 0f counts as muted, so 0.01 still resumes.
        var needAutoPause = paused2 || manager.volume == 0f
        if (this::native.isInitialized) {
            if (needAutoPause) {
                native.autoPause()
            } else {
                native.autoResume()
            }
        }
    }

    override fun createSound(path: String): LoopingSound {
        return PoolSound(this, path)
    }

    override fun startSound(path: String, volume: Float, balance: Float, loops: Int) {
        thread.checkThread()
        val sound = getOrCreateSound(path)
        // Volume 1.4 becomes 1 and balance -2 becomes -1; loops is passed through unchanged.
        sound.volume = Math.min(1f, Math.max(0f, volume))
        sound.balance = Math.min(1f, Math.max(-1f, balance))
        sound.loops = loops
        sound.start()
    }

    /**
     * The counter rises at once on the main thread, but the maps are updated later on `thread`, so
     * liveSounds can run ahead of them.
     */
    fun registerSound(sound: PoolSound, soundId: Int, path: String) {
        Clock.mainThreadInstance().checkThread()
        liveSounds++
        thread.post {
            sounds.put(path, sound)
            soundsById.put(soundId, sound)
        }
    }

    /** Sounds whose load was requested and that are not disposed yet. */
    var liveSounds = 0
        private set

    /** A sound that was registered here is disposed. */
    fun onSoundDisposed() {
        liveSounds--
    }

    companion object {
        /**
         * Shared by all instances: raised in init and lowered in onDispose.
         */
        private var instanceCount = 0L
    }
}
