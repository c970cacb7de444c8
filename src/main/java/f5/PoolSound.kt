/*
 * Plays one sample through the shared SoundPool owned by the NativeSoundManager: a SoundLoadTask
 * loads the sample, and once it succeeds the sound starts if a start was requested. The onStart,
 * onStop, onVolume, onBalance and onMuted overrides post their work to the Clock thread, where
 * streamId, isWantPlaying and paused are read and changed. Each manager onChange re-applies
 * volume, which can also start or stop a looping stream as the combined volume crosses zero. A
 * streamId of 0 means no active stream.
 */
package f5

import android.media.AudioManager
import android.media.SoundPool
import rs.lib.mp.event.ObjectEventListener
import app.sound.LoopingSound
import app.sound.SoundTask
import app.core.Clock
import app.core.Log2

class PoolSound(private val pool: NativeSoundManager, path: String) : LoopingSound(path) {
    /**
     * Stays -1 until SoundLoadTask.doStart stores the id returned by SoundPool.load; load events
     * are matched against it.
     */
    var soundId = -1

    /**
     * SoundPool stream id from play; the pause, resume, setVolume and stop calls check it is
     * non-zero first.
     */
    var streamId = 0
    /**
     * Set by onStart and cleared by onStop; a finished load only starts playback while this is
     * true.
     */
    var isWantPlaying = false
    private var paused = false


    /**
     * Runs on every manager onChange, so a change in the manager volume reaches the stream.
     */
    private val finishListener = object: ObjectEventListener<Any?> {
        override fun onEvent(e: Any?) {
            if (this@PoolSound.isDisposed) return
            applyVolume()
        }
    }

    init {
        // Posted so the listener is added on the Clock thread, the same thread onDispose removes
        // it on.
        Clock.thread().post { pool.manager.onChange.addListener(finishListener) }
    }

    /**
     * Called from SoundLoadTask.doFinish; a failed load is ignored here, and disposal and the
     * wanted state are checked again on the Clock thread.
     */
    fun onLoadComplete(task: SoundLoadTask) {
        if (task.isSuccess) {
            Clock.thread().post {
                if (isDisposed) return@post
                if (isWantPlaying) {
                    onMainLoaded()
                }
            }
        }
    }

    private fun onMainLoaded() {
        val managerVolume = if (pool.streamType == AudioManager.STREAM_MUSIC) pool.manager.volume else 1f

        // A loop count of -1 makes SoundPool repeat forever, so only endlessly looping sounds are
        // logged.
        if (loop == -1) {
            Log2.info("AndroidSound.mainLoadedStart()" + ", loop, path=" + path + ", managerVolume=" + managerVolume + ", streamType=" + pool.streamType + ", name=" + name)
        }
        updatePlayback()
        // A start that arrives while muted still creates the stream, then pauses it at once so the
        // muted state holds.
        if (paused && streamId != 0) {
            soundPool.pause(streamId)
        }
    }

    private fun applyVolume() {
        Clock.thread().assertThread()
        // Only looping sounds are started or stopped by a volume change; a one-shot sound just
        // gets its gains updated.
        if (isWantPlaying && isLooping) {
            updatePlayback()
        }

        // Unlike updatePlayback, the manager volume is applied here for every stream type.
        // Example: pan 0, volume 1, manager volume 0.5 gives (1-0)/2*1*2*0.5 = 0.5 per side; pan 1
        // gives left 0 and right 1.
        val leftVolume = Math.min(1f, Math.max(0f, (1 - pan) / 2 * volume * 2 * pool.manager.volume))
        val rightVolume = Math.min(1f, Math.max(0f, (1 + pan) / 2 * volume * 2 * pool.manager.volume))
        if (streamId != 0) {
            soundPool.setVolume(streamId, leftVolume, rightVolume)
        }
        updatePauseState()
    }

    private fun updatePlayback() {
        // Non-music streams ignore the manager volume; a manager volume under 0.02, e.g. 0.01,
        // counts as silence and stops a looping stream.
        var managerVolume = if (pool.streamType == AudioManager.STREAM_MUSIC) pool.manager.volume else 1f
        if (managerVolume < 0.02) managerVolume = 0f

        val shouldPlay = volume * managerVolume > 0
        // Returns when the state already matches. For a non-looping sound the left side is always
        // false, so it plays on each call with audible volume and is never stopped here.
        if ((streamId != 0 && isLooping) == shouldPlay) return
        if (!shouldPlay) {
            soundPool.stop(streamId)
            streamId = 0
            return
        }
        // The pan gain is clamped at 0 before the manager volume multiplies it, and the product is
        // capped at 1.
        val leftVolume = Math.min(1f, Math.max(0f, (1 - pan) / 2 * volume * 2) * managerVolume)
        val rightVolume = Math.min(1f, Math.max(0f, (1 + pan) / 2 * volume * 2) * managerVolume)

        // Priority 0, with loop and rate taken from LoopingSound; SoundPool returns 0 when play
        // fails, which leaves the sound with no stream.
        streamId = soundPool.play(soundId, leftVolume, rightVolume, 0, loop, rate)
    }

    /**
     * Storing a new value pauses or resumes the current stream; with no stream only the flag
     * changes.
     */
    private var isPaused: Boolean
        get() = paused
        set(value) {
            if (paused == value) return
            paused = value
            if (paused) {
                if (streamId == 0) return
                soundPool.pause(streamId)
            } else {
                if (streamId == 0) return
                soundPool.resume(streamId)
            }
        }

    /**
     * Nothing happens while the whole pool is paused. The stream is paused only when muted with
     * volume above zero, and resumed in every other case.
     */
    private fun updatePauseState() {
        if (pool.isPaused) return
        val shouldPause = paused and (volume > 0)
        if (streamId == 0) return
        if (shouldPause) {
            soundPool.pause(streamId)
        } else {
            soundPool.resume(streamId)
        }
    }

    private val soundPool: SoundPool
        private get() = pool.native

    /**
     * Builds the task that loads this sample into the shared pool; it must run on the Clock
     * thread.
     */
    override fun createItem(): SoundTask {
        Clock.thread().assertThread()
        return SoundLoadTask(pool, this, path)
    }

    override fun onDispose() {
        // The pool is told only if a load was requested for this sound.
        if (isLoadRequested) {
            pool.onSoundDisposed()
        }
        // Listener removal and the stream stop are posted so they run on the Clock thread, after
        // work already queued there.
        Clock.thread().post {
            pool.manager.onChange.removeListener(finishListener)
            if (streamId != 0) {
                soundPool.stop(streamId)
                streamId = 0
            }
        }
    }

    override fun onVolume(value: Float) {
        Clock.thread().post {
            if (isDisposed) return@post
            applyVolume()
        }
    }

    override fun onMuted(value: Boolean) {
        Clock.thread().post {
            if (isDisposed) return@post
            // Repeated mute requests with the same value do nothing.
            if (isPaused == value) return@post
            isPaused = value
            updatePauseState()
        }
    }

    override fun onBalance(value: Float) {
        Clock.thread().post {
            if (isDisposed) return@post
            applyVolume()
        }
    }

    override fun onStart() {
        Clock.thread().post {
            if (isDisposed) return@post
            // A looping sound that is already playing or already wanted is not restarted; a
            // one-shot sound plays again on each start.
            if (isLooping && (streamId != 0)) return@post
            if (isLooping && isWantPlaying) return@post
            isWantPlaying = true
            // The first start triggers loading and returns; onLoadComplete finishes the start once
            // the load succeeds.
            if (!loadTask.isFinished) {
                if (!loadTask.isRunning()) {
                    loadTask.start()
                }
                return@post
            }
            // After a failed load, further starts are ignored.
            if (!loadTask.isSuccess) return@post
            onMainLoaded()
        }
    }

    override fun onStop() {
        Clock.thread().post {
            if (isDisposed) return@post
            if (!isWantPlaying) return@post
            isWantPlaying = false
            if (streamId != 0) {
                soundPool.stop(streamId)
                streamId = 0
            }
        }
    }
}
