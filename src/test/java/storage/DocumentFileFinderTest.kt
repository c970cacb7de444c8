/*
 * Checks that DocumentFileFinder matches names without regard to case and by kind. findFile
 * returns Photo.jpg for photo.jpg, and findDirectory returns the folder Photos for photos.
 */
package storage

import androidx.documentfile.provider.DocumentFile
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@Config(application = android.app.Application::class)
@RunWith(RobolectricTestRunner::class)
class DocumentFileFinderTest {

    /** Names stored with capitals are found by their lowercase name: files as files, folders as folders. */
    @Test
    fun lowercaseNameFindsEntryStoredWithCapitals() {
        // A real temporary folder, wrapped by DocumentFile.fromFile, so the finder works on actual
        // files.
        val root = Files.createTempDirectory("storage").toFile()
        File(root, "Photo.jpg").writeText("jpeg")
        File(root, "Photos").mkdir()
        val dir = DocumentFile.fromFile(root)

        assertEquals("Photo.jpg", DocumentFileFinder.findFile(dir, "photo.jpg")?.name)
        assertEquals("Photos", DocumentFileFinder.findDirectory(dir, "photos")?.name)
        // The folder is removed only when both assertions pass.
        root.deleteRecursively()
    }
}
