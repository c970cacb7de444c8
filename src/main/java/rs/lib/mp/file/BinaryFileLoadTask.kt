package rs.lib.mp.file

import app.core.ActivityProvider
import app.core.Log2
import i18n.Strings
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import rs.lib.mp.RsError

class BinaryFileLoadTask(private val path: String) : FileBytesTask() {
    override fun doRun() {
        try {
            val input: InputStream
            val assetsPrefix = "assets://"
            val bytes = if (path.startsWith(assetsPrefix)) {
                val assetPath = path.substring(assetsPrefix.length)
                // "archive:entry" addresses a single entry inside a zip archive in the assets
                val placeholder = assetPath.split(":")
                // Only exactly one colon selects a zip entry. A name with two or more colons is
                // opened as a whole asset path.
                if (placeholder.size == 2) {
                    val archivePath = "$assetsPrefix${placeholder[0]}"
                    ZipExtractor.readEntryBytes(FsFile(archivePath), placeholder[1])
                } else {
                    input = ActivityProvider.instance.getContext().assets.open(assetPath)
                    input.readBytes()
                }
            } else {
                input = FileInputStream(path)
                input.readBytes()
            }
            setBytes(bytes)
        } catch (e: IOException) {
            Log2.logSevere("File not found \"$path\"")
            errorFinish(RsError("error", Strings.translate("Error"), "File not found \"$path\""))
        }
    }
}
