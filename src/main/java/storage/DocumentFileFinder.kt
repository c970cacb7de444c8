/*
 * Finds and creates entries inside Storage Access Framework directories wrapped as DocumentFile.
 * Lookups try findFile first, then compare each listed entry's lowercased name with the requested
 * name, so the fallback matches only names that are passed in lowercase. findFileByUri turns a
 * document Uri into a path with DocumentsContract and resolves its last two segments against the
 * landscape storage directories.
 */
package storage

import android.net.Uri
import android.os.Build
import android.provider.DocumentsContract
import androidx.documentfile.provider.DocumentFile
import app.core.ActivityProvider
import app.core.Log2
import java.util.ArrayList
import java.util.Locale
import yo.lib.mp.model.landscape.saf.LandscapeStorage
import yo.lib.mp.model.landscapeStorage
import yo.lib.mp.model.storage.YoStorage

object DocumentFileFinder {
    /**
     * isFile selects files or directories for the fallback scan only. An exact findFile match is
     * returned whatever its kind.
     */
    private fun findChild(dir: DocumentFile, name: String, isFile: Boolean): DocumentFile? {
        Log2.logInfo("DocumentFileUtil.find(), name=$name")
        var result = dir.findFile(name)
        if (result != null) {
            Log2.logInfo("found")
            return result
        }

        // fall back to a case-insensitive match among the listed entries
        val files = dir.listFiles()
        Log2.logInfo("looking in files...")
        for (file in files) {
            Log2.logInfo("foundFile.name=${file.name}")
            if (file.isFile != isFile) continue
            // Lowercases with the default locale before the comparison.
            val lowerName = file.name?.lowercase(Locale.getDefault())
            if (lowerName == name) {
                Log2.logInfo("found file")
                result = file
                break
            }
        }
        if (result == null) {
            Log2.logInfo("looking in files finished, nothing found for $name in ${dir.uri}")
        }
        return result
    }

    fun findFile(dir: DocumentFile, name: String): DocumentFile? {
        return findChild(dir, name, true)
    }

    fun findDirectory(dir: DocumentFile, name: String): DocumentFile? {
        return findChild(dir, name, false)
    }

    fun findFileByUri(uri: Uri): DocumentFile? {
        val context = ActivityProvider.instance.context
        val result: DocumentFile?
        if (Build.VERSION.SDK_INT < 26) {
            Log2.logInfo("File not found because version is below Android O")
            return null
        }
        val path = DocumentsContract.findDocumentPath(context.contentResolver, uri)
        var paths = path?.path
        if (paths == null) {
            Log2.logInfo("DocumentsContract.findDocumentPath() returns null for $uri")
            return null
        }
        if (paths.isEmpty()) {
            Log2.logInfo("File not found because paths is empty for $uri")
            return null
        }
        // The path needs at least two segments: the storage directory type and the file. For
        // example, ["root/dirA", "root/dirA/pic.jpg"] gives type "dirA" and name "pic.jpg". A
        // single segment gives index -1 and null.
        val storageDirIndex = paths.size - 2
        if (storageDirIndex < 0) {
            Log2.logInfo("File not found because (storageDirIndex < 0), storageDirIndex=$storageDirIndex, paths.size=${paths.size}")
            if (paths.size > 0) {
                Log2.logInfo("paths[0]=${paths[0]}")
            }
            return null
        }
        val storageDirType = paths[storageDirIndex].substringAfterLast("/")
        val fileName = paths.last().substringAfterLast("/")
        // An unknown type, a directory that cannot be found or created, or a missing file each
        // give null.
        val storageDirTypeKey = LandscapeStorage.StorageDirType.fromValue(storageDirType) ?: return null
        val storageDir = YoStorage.landscapeStorage.findOrCreateDir(storageDirTypeKey) ?: return null
        val file = findFile(storageDir, fileName) ?: return null
        result = file
        return result
    }

    fun findFileByUrlString(urlString: String): DocumentFile? {
        val uri = Uri.parse(urlString)
        return findFileByUri(uri)
    }

    fun listFilesWithExtension(dir: DocumentFile, extension: String): List<DocumentFile> {
        val result: MutableList<DocumentFile> = ArrayList()
        // A null listing gives an empty list.
        val files = dir.listFiles() ?: return result
        // The extension is passed without its dot, so "jpg" matches names ending in ".jpg". The
        // match is case-sensitive.
        val fileExtension = "." + extension
        for (file in files.asSequence()) {
            if (file.isDirectory) continue
            if (!file.isFile) continue
            if (file.name!!.endsWith(fileExtension)) {
                result.add(file)
            }
        }
        return result
    }

    /**
     * Returns an exact match first, which may be a file. Next comes a directory whose lowercased
     * name equals name, and only then a new directory; createDirectory may return null.
     */
    fun findOrCreateChild(parentDir: DocumentFile, name: String): DocumentFile? {
        val existing = parentDir.findFile(name)
        if (existing != null) return existing
        val files = parentDir.listFiles()
        var existingDir: DocumentFile? = null
        for (file in files) {
            if (!file.isDirectory) continue
            val fileName = file.name!!.lowercase(Locale.getDefault())
            if (fileName == name) {
                existingDir = file
                break
            }
        }

        return existingDir ?: parentDir.createDirectory(name)
    }
}
