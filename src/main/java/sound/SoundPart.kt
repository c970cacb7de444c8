package sound

import app.sound.MathUtils

/**
 * A landscape's sound part: it sounds while its landscape plays (the play flag) and while the
 * landscape's sound volume is above zero (the enabled flag). Subclasses hear each change through
 * doPlayChange and doEnabledChange, and release their sounds in doDispose.
 */
abstract class SoundPart(protected val soundManager: MathUtils?) {
    private var play = false
    private var enabled = soundManager == null || soundManager.getVolume() > 0f
    var isDisposed = false
        private set

    private val onVolumeChange: (Any?) -> Unit = { setEnabled(soundManager == null || soundManager.getVolume() > 0f) }

    init {
        soundManager?.onChange?.listen(onVolumeChange)
    }

    fun isPlay() = play

    fun isEnabled() = enabled

    /** Active means playing; only a change reaches doPlayChange. */
    fun setActive(value: Boolean) {
        if (isDisposed || play == value) return
        play = value
        doPlayChange(value)
    }

    fun setEnabled(value: Boolean) {
        if (isDisposed || enabled == value) return
        enabled = value
        doEnabledChange(value)
    }

    fun dispose() {
        if (isDisposed) return
        isDisposed = true
        soundManager?.onChange?.unlisten(onVolumeChange)
        doDispose()
    }

    protected open fun doPlayChange(v: Boolean) {}

    protected open fun doEnabledChange(v: Boolean) {}

    protected open fun doDispose() {}
}
