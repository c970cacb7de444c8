package document

import androidx.documentfile.provider.DocumentFile
import java.util.Locale

/**
 * Look-ups in a folder of the storage access framework.
 */
object DocumentUtils {
    /** The subfolder [name] of [dir], or null when there is none. */
    @JvmStatic
    fun findDir(dir: DocumentFile, name: String): DocumentFile? =
        dir.findFile(name)?.takeIf { it.isDirectory }

    /** The file [name] in [dir], or null when there is none. */
    @JvmStatic
    fun findFile(dir: DocumentFile, name: String): DocumentFile? =
        dir.findFile(name)?.takeIf { it.isFile }

    /** The files in [dir] whose name ends with ".[extension]", in any letter case. */
    @JvmStatic
    fun listFilesWithExtension(dir: DocumentFile, extension: String): List<DocumentFile> {
        val suffix = "." + extension.lowercase(Locale.ROOT)
        return dir.listFiles().filter { it.isFile && it.name?.lowercase(Locale.ROOT)?.endsWith(suffix) == true }
    }
}
