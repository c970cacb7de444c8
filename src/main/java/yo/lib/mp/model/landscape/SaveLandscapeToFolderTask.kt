package yo.lib.mp.model.landscape

import rs.lib.mp.task.CompositeTask

/**
 * Writes a landscape being edited into its folder through [repository]: its manifest, and the
 * photo, the sky mask and a .nomedia file when they were given. The editor keeps one such task
 * pending and hands it the parts while it waits in the disk queue; the files are written when
 * the task starts.
 */
class SaveLandscapeToFolderTask(private val repository: LandscapeDiskRepository, val landscapeId: String) : CompositeTask() {
    /** Whether a .nomedia file keeps the folder's photo out of the device's gallery. */
    var includeNomediaFile = false

    /** The photo's JPEG bytes, written as photo.jpg; null leaves the photo as it is. */
    var photoJpg: ByteArray? = null

    private var maskPng: ByteArray? = null

    /** The sky mask's PNG bytes, written as mask.png; null leaves the mask as it is. */
    fun setMaskPng(bytes: ByteArray?) {
        maskPng = bytes
    }

    override fun doInit() {
        name = "SaveLandscapeToFolderTask, landscapeId=$landscapeId"
        // The manifest is written only for a landscape the collection knows.
        val info = LandscapeInfoCollection.getOrNull(landscapeId)
        if (info != null) {
            add(repository.saveFile(landscapeId, "landscape.ywlj", info.manifest.serializeToString()))
        }
        photoJpg?.let { add(repository.saveFile(landscapeId, it, "photo.jpg", "image/jpeg")) }
        maskPng?.let { add(repository.saveFile(landscapeId, it, "mask.png", "image/png")) }
        if (includeNomediaFile) {
            add(repository.saveFile(landscapeId, ".nomedia", ""))
        }
    }
}
