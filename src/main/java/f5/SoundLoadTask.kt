/*
 * Loads one sample into the shared SoundPool for a PoolSound and finishes when the pool reports
 * that sample loaded. doStart adds onSoundLoaded to the pool's loadCompleteEvent, calls load,
 * stores the returned id on the sound and registers the sound with the pool. onSoundLoaded
 * finishes the task once the event's sample id matches, and doFinish removes the handler and hands
 * the task back to the sound.
 */
package f5

import java.io.FileNotFoundException
import rs.lib.mp.RsError
import rs.lib.mp.file.PathUtils
import rs.lib.mp.task.TaskEvent
import app.sound.SoundTask
import app.core.ActivityProvider
import app.core.Clock
import app.core.Log2
import i18n.Strings

class SoundLoadTask(private val pool: NativeSoundManager, private val sound: PoolSound, private val path: String) : SoundTask() {
    private fun onSoundLoaded(e: LoadCompleteEvent?) {
        Clock.thread().assertThread()
        e as LoadCompleteEvent
        // Events for other samples in the same pool are ignored; a non-zero load status fails the
        // task.
        if (sound.soundId == e.sampleId) {
            if (e.status != 0) {
                errorFinish(RsError("error", Strings.get("Error"), "status=" + e.status))
                return
            }
            done()
        }
    }

    override fun doFinish(e: TaskEvent) {
        pool.loadCompleteEvent.remove(::onSoundLoaded)
        sound.onLoadComplete(this)
    }

    override fun doStart() {
        var path = this.path
        // A path without an extension gets .mp3, e.g. sounds/click becomes sounds/click.mp3.
        if (PathUtils.getExtension(path) == null) {
            path += ".mp3"
        }
        // Relative paths and "assets://" paths are read from the app assets
        var usePackage = !(path.contains("://") || path.startsWith("/"))
        var fullPath = path
        if (!usePackage && fullPath.startsWith("assets://")) {
            fullPath = fullPath.substring("assets://".length)
            usePackage = true
        }
        // The handler is added before load so a completion event raised after load is not missed.
        pool.loadCompleteEvent.add(::onSoundLoaded)
        sound.soundId = if (usePackage) {
            val assets = ActivityProvider.context.assets
            try {
                // Asset paths are resolved under the manager's assetsPath, e.g. assetsPath sounds
                // and path click.mp3 opens sounds/click.mp3.
                val assetFileDescriptor = assets.openFd(pool.manager.assetsPath + "/" + fullPath)
                pool.native.load(assetFileDescriptor, 1)
            } catch (e: FileNotFoundException) {
                val error = RsError("error", Strings.get("Error"), "status=${e.message}")
                Log2.warning("Sound load error, path=${this.path}")
                errorFinish(error)
                return
            }

        } else {
            pool.native.load(fullPath, 1)
        }
        // The pool is given the path as passed in, without the added extension.
        pool.registerSound(sound, sound.soundId, this.path)
        // Completion is expected to arrive later through onSoundLoaded, so the task must still be
        // running here.
        if (isFinished) {
            throw IllegalStateException("Finished too early unexpectedly")
        }
    }

}
