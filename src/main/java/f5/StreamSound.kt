/*
 * Plays one longer sound through its own MediaPlayer on the music stream, loaded by the nested
 * PrepareTask with an asynchronous prepare. Calls to play, stop, pause, mute, pan and volume
 * record the wanted state, and updatePlayState and updateVolume apply it to the player once
 * loading has succeeded. The manager's onChange event and a successful load both run these two
 * updates again, so the manager volume takes effect. Playback runs only while play is wanted,
 * loading has succeeded, the sound is enabled and the manager volume is above zero.
 */
package f5

import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import java.io.IOException
import app.sound.AbstractSound
import app.sound.MathUtils
import app.core.ActivityProvider
import app.core.Clock
import app.core.Log2
import i18n.Strings
import rs.lib.mp.RsError
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.task.Task2
import app.telemetry.CrashReporting

class StreamSound(manager: MathUtils, private val path: String) : AbstractSound(manager) {

    private val listener = PlayerListener()
    private val errorListener = MediaPlayer.OnErrorListener(::onPlayerError)
    val loader: PrepareTask
    /**
     * What the caller asked for; playing below is what was last applied to the player.
     */
    private var wantPlaying = false
    private var playing = false
    private var player = MediaPlayer()
    private var enabled = true
    private var volume = 1f
    private var pan = 0f
    private var leftVolume = 0.5f
    private var rightVolume = 0.5f

    /**
     * Only logs; returning false means the player does not treat the error as handled.
     */
    private fun onPlayerError(player: MediaPlayer?, what: Int, extra: Int): Boolean {
        Log2.warning("MediaPlayer error, what=$what, extra=$extra")
        return false
    }

    inner class PlayerListener : ObjectEventListener<Any?> {
        override fun onEvent(e: Any?) {
            updatePlayState()
            updateVolume()
        }
    }

    init {
        val builder = AudioAttributes.Builder()
        builder.setLegacyStreamType(AudioManager.STREAM_MUSIC)
        player.setAudioAttributes(builder.build())
        player.setOnErrorListener(errorListener)
        loader = PrepareTask(path, player)
        updateVolume()
        // Posted to the Clock thread, as is the removal in release.
        Clock.thread().post { manager.onChange.addListener(listener) }
    }

    private fun setPlaying(value: Boolean) {
        if (value == isPlaying) return
        playing = value
        if (!value) {
            // The player is paused only after loading; an IllegalStateException from a player in
            // the wrong state is reported instead of thrown.
            if (isLoaded) {
                try {
                    player.pause()
                } catch (e: IllegalStateException) {
                    CrashReporting.logException(e)
                }
            }
            return
        }
        // updatePlayState only asks to play once loaded, so the start normally happens here.
        if (!isLoaded) return
        try {
            player.start()
        } catch (e: IllegalStateException) {
            CrashReporting.logException(e)
        }
    }

    private val isLoaded: Boolean
        get() = loader.isFinished && loader.isSuccess

    private fun updateVolume() {
        // Pan runs -1..1, so at the default 0 with full volume both the left and right gains are
        // 0.5*2=1 before the manager volume; only the lower bound is clamped.
        leftVolume = Math.max(0f, (1f - pan) / 2 * volume) * 2 * manager.volume
        rightVolume = Math.max(0f, (1f + pan) / 2 * volume) * 2 * manager.volume
        // Gains are always recomputed but reach the player only after loading; startLoading
        // applies them again when the load succeeds.
        if (isLoaded) {
            try {
                player.setVolume(leftVolume, rightVolume)
            } catch (e: IllegalStateException) {
                Log2.error(e)
            }
        }
    }

    private fun updatePlayState() {
        // Example: wanted, loaded and enabled with manager volume 0 keeps the player paused until
        // the volume rises.
        setPlaying(wantPlaying && isLoaded && isEnabled && manager.volume > 0)
    }

    /**
     * The player is released at once; a load still running is cancelled.
     */
    override fun release() {
        player.setOnErrorListener(null)
        player.release()
        Clock.thread().post { manager.onChange.removeListener(listener) }
        if (loader.isRunning()) {
            loader.cancel()
        }
    }

    override val position: Float
        get() {
            if (!isLoaded) return 0f
            // MediaPlayer reports milliseconds, so 2500 becomes 2.5 seconds.
            return player.currentPosition * 0.001f
        }

    override val isPlaying: Boolean
        get() = playing

    override fun getDuration(): Float = if (isLoaded) player.duration * 0.001f else 0f

    override fun play() = setActive(true)

    override fun stop() = setActive(false)

    /**
     * Pausing is the same as stopping: it only clears the wanted state, and the position is kept
     * by the player's pause.
     */
    override fun setPaused(paused: Boolean) = setActive(!paused)

    override fun setMuted(muted: Boolean) {
        // Muting goes through isEnabled, so it stops playback through updatePlayState.
        isEnabled = !muted
    }

    override fun startLoading() {
        // Loading starts at most once; later calls return.
        if (loader.isRunning() || loader.isFinished) return
        // The finish listener is attached before start so a successful load applies volume and
        // play state.
        loader.onFinishSignal.listen {
            if (loader.isSuccess) {
                updateVolume()
                updatePlayState()
            }
        }
        loader.start()
    }

    override fun setActive(value: Boolean) {
        if (wantPlaying == value) return
        if (!value) {
            wantPlaying = false
            updatePlayState()
            return
        }
        // Loading is started before the flag is set, so the first play also triggers the load.
        startLoading();
        wantPlaying = true
        updatePlayState()
    }

    override fun setLooping(value: Boolean) {
        // Passed straight to the player, whether or not loading has finished.
        player.setLooping(value)
    }

    override fun setPan(value: Float) {
        // Pan is clamped to -1..1; the equality check above uses the raw value, so repeated
        // out-of-range values still go through here.
        if (pan == value) return
        // Pan is clamped to -1..1; the equality check above uses the raw value, so repeated
        // out-of-range values still go through here.
        pan = Math.min(1f, Math.max(-1f, value))
        updateVolume()
    }

    override var isEnabled: Boolean
        get() = enabled
        set(value) {
            if (enabled == value) return
            enabled = value
            updatePlayState()
        }

    override fun setVolume(value: Float) {
        if (volume == value) return
        volume = value
        // Clamped to 0..1, e.g. 1.5 becomes 1; the equality check above compares the raw value,
        // not the clamped one.
        volume = Math.min(1f, Math.max(0f, value))
        updateVolume()
    }

    /**
     * Sets the player's data source and finishes when the asynchronous prepare completes.
     */
    class PrepareTask(private val path: String, private val native: MediaPlayer) : Task2() {
        private val preparedListener = MediaPlayer.OnPreparedListener(::_onPrepared)
        override fun doStart() {
            // Relative paths and "assets://" paths are read from the app assets
            val usePackage = !(path.contains("://") || path.startsWith("/"))
            var fullPath = path
            var usePackage2 = usePackage
            if (!usePackage2 && fullPath.startsWith("assets://")) {
                fullPath = fullPath.substring("assets://".length)
                usePackage2 = true
            }
            try {
                if (usePackage2) {
                    // Unlike SoundLoadTask, the asset path is opened as given, without the
                    // manager's assetsPath or an added extension.
                    val descriptor = ActivityProvider.context.assets.openFd(fullPath)
                    native.setDataSource(descriptor.fileDescriptor, descriptor.startOffset, descriptor.length)
                } else {
                    native.setDataSource(fullPath)
                }
            } catch (e: IllegalArgumentException) {
                errorFinish(RsError("error", Strings.get("Error")))
                return
            } catch (e: IllegalStateException) {
                errorFinish(RsError("error", Strings.get("Error")))
                return
            } catch (e: IOException) {
                errorFinish(RsError("error", Strings.get("Error")))
                return
            }
            // The listener is set before prepareAsync so the prepared callback can finish the
            // task.
            native.setOnPreparedListener(preparedListener)
            try {
                native.prepareAsync()
            } catch (e: Exception) {
                CrashReporting.logException(e)
                native.setOnPreparedListener(null)
            }
        }

        private fun _onPrepared(mp: MediaPlayer?) {
            // The listener is detached before done so the task finishes once.
            native.setOnPreparedListener(null)
            done()
        }

    }

}
