package app.author

import androidx.documentfile.provider.DocumentFile as ContentDocument
import photo.PhotoLandscapeHelper
import yo.lib.mp.model.landscapeStorage
import yo.lib.mp.model.landscape.saf.LandscapeStorage
import yo.lib.mp.model.storage.YoStorage

/**
 * Storage that uses and requires saf (Storage Access Framework)
 */
class SafLandscapeStorage : LandscapeDirStorage {
    private val myDir: ContentDocument

    /**
     * Construction fails when the storage cannot find or create the MY folder, so exists() always
     * has a folder to search.
     */
    init {
        myDir = YoStorage.landscapeStorage.findOrCreateDir(LandscapeStorage.StorageDirType.MY)
            ?: throw Exception("Problem accessing my dir")
    }

    override fun exists(landscapeName: String): Boolean {
        // the landscape name is converted to its file name first
        val safeFileName = PhotoLandscapeHelper.fileNames.toFileName(landscapeName)
        val fileOnStorage = myDir.findFile(safeFileName)
        return fileOnStorage != null
    }
}
