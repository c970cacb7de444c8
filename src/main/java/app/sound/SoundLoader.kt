/*
 * Loads a batch of looping sounds as one composite task, with one subtask per sound's load task.
 */
package app.sound

import i18n.Strings
import rs.lib.mp.RsError
import rs.lib.mp.file.FilePurgeManager
import rs.lib.mp.file.FsFile
import rs.lib.mp.task.CompositeTask

abstract class SoundLoader (private val soundPool: SoundManager, private val dir: FsFile, private val sounds: Array<LoopingSound>): CompositeTask() {

    fun getSounds(): Array<LoopingSound> {
        return sounds
    }

    /**
     * Registers with FilePurgeManager first. Reading sound.item creates each load task lazily. The
     * first missing file finishes the task with an error and stops the adding.
     */
    override fun doStart() {
        FilePurgeManager.addWatchedTask(this)
        if (sounds.isEmpty()) return
        for (sound in sounds) {
            val path = FsFile(sound.path)
            if (!path.exists3) {
                errorFinish(RsError("error", Strings.get("Error")))
                return
            }
            add(sound.item)
        }
    }
}
