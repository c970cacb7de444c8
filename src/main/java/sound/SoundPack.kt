package sound

import app.sound.LoopingSound
import app.sound.SoundManager
import rs.lib.mp.file.FsFile
import rs.lib.mp.task.CompositeTask

/**
 * Loop sounds of one downloaded pack folder, in one pool. As a task it loads every loop's sound
 * data (each loop's load task is a child); onStartSignal fires when that load starts, so the owner
 * can renew the pack's file usage. [files] names the loops whose file is in the folder.
 */
open class SoundPack(val soundPool: SoundManager, val dir: FsFile, private val sounds: Array<LoopingSound>) : CompositeTask() {
    val files: List<String>
        get() = sounds.map { it.path }.filter { FsFile(it).exists() }

    init {
        name = "SoundPack " + dir.getPath()
        sounds.forEach { add(it.loadTask) }
    }
}
