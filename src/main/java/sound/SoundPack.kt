package sound

import app.sound.LoopingSound
import app.sound.SoundManager
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.file.FsFile

/**
 * Loop sounds loaded from one downloaded pack folder into one pool. onStartSignal fires each time
 * the pack starts sounding, so its owner can renew the pack's file usage.
 */
open class SoundPack(val pool: SoundManager, val dir: FsFile, private val sounds: Array<LoopingSound>) {
    val onStartSignal = EventDispatcher()
    var isStarted = false
        private set

    fun start() {
        if (isStarted) return
        isStarted = true
        onStartSignal.fire(null)
        sounds.forEach { it.start() }
    }

    fun stop() {
        if (!isStarted) return
        isStarted = false
        sounds.forEach { it.stop() }
    }

    fun dispose() {
        stop()
        pool.dispose()
    }
}
