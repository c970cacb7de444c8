package yo.lib.mp.model.landscape

import app.core.Log2
import rs.lib.mp.file.FileTaskFactory
import rs.lib.mp.task.Task2

class LandscapeFileRepository : LandscapeDiskRepository("AuthorLandscape.LandscapeFileRepository") {
    override fun acquireNewId(): AcquireNewLandscapeIdTask {
        return AcquireNewFileLandscapeIdTask()
    }

    override fun saveFile(id: String, fileName: String, text: String): Task2 {
        Log2.logToOutputs("AuthorLandscape.LandscapeFileRepository", "saving $fileName for $id")
        return FileTaskFactory.newWriteTextTask(dirPath(id) + "/" + fileName, text)
    }

    override fun saveFile(id: String, data: ByteArray, fileName: String, mimeType: String): Task2 {
        Log2.logToOutputs("AuthorLandscape.LandscapeFileRepository", "saving $fileName for $id")
        return FileTaskFactory.newWriteBytesTask(dirPath(id) + "/" + fileName, data)
    }

    override fun deleteLandscape(landscapeId: String): Task2 {
        // The whole id, prefix included, is passed as the uri, unlike the save methods, which
        // strip it through dirPath.
        return AsyncDeleteFileStorageLandscapeTask(landscapeId)
    }

    /**
     * Returns the dir path of the landscape id by removing the "file://" prefix.
     */
    fun dirPath(landscapeId: String): String {
        return landscapeId.replace("file://", "")
    }
}
