package app.author

import java.io.File
import app.core.ActivityProvider
import photo.PhotoLandscapeHelper

/**
 * Checks landscape names against a directory on the file system
 */
class FileLandscapeStorage(number: Int): LandscapeDirStorage {
    private val dir: File
    /**
     * Creating the directory here lets exists() assume it is there; construction throws when it
     * can neither be found nor made.
     */
    init {
        val context = ActivityProvider.activityContext
        val helper = PhotoLandscapeHelper(context)
        val path = helper.getDirectory(number)
        dir = File(path)
        if (!dir.exists() && !dir.mkdirs()) {
            throw Exception("Problem accessing my dir")
        }
    }

    override fun exists(landscapeName: String): Boolean {
        // the landscape name is converted to its file name first
        val safeFileName = PhotoLandscapeHelper.fileNames.toFileName(landscapeName)
        val file = File(dir, safeFileName)
        return file.exists()
    }
}
