/*
 * Finds landscape (.yla) files inside a user-picked document tree and moves them into app
 * landscape storage. importFromUri walks the tree breadth-first until a folder yields landscapes,
 * collects candidates, then copies each into its target directory, renaming on a name clash, and
 * deletes the source once it is copied. The cancelled flag set by cancel is checked between
 * children and between files, and makes the import return an empty list.
 */
package app.landscape.transfer

import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import app.core.ActivityProvider.ActivityContext
import app.core.Log2
import document.DocumentUtils
import java.io.IOException
import java.util.LinkedList
import rs.lib.mp.file.FileUtils
import app.telemetry.CrashReporting
import app.android.CloseUtils
import yo.lib.mp.model.landscape.saf.LandscapeStorage
import yo.lib.mp.model.landscape.saf.LandscapeStorage.StorageDirType
import yo.lib.mp.model.landscapeStorage
import yo.lib.mp.model.storage.YoStorage

class LandscapeDirImportHelper {

    /**
     * When set during the copy phase, files already copied stay copied and their sources stay
     * deleted, but the returned list is empty.
     */
    private var cancelled = false

    fun cancel() {
        Log2.info("LandscapeDirImportHelper", "cancel")
        cancelled = true
    }

    // Adds the .yla files of the given subfolder; returns true when any were found
    private fun collectLandscapeFiles(doc: DocumentFile, subDirName: String, output: MutableList<ImportCandidate>) : Boolean {
        // A missing subfolder gives false; every file found is tagged for the MY directory
        // whatever the subfolder's name.
        val folder = DocumentUtils.findDir(doc, subDirName) ?: return false
        val files = DocumentUtils.listFilesWithExtension(folder, "yla")
        files.forEach { file ->
            output.add(ImportCandidate(file, StorageDirType.MY.value))
        }
        return files.isNotEmpty()
    }

    fun importFromUri(uri: String) : List<ImportCandidate> {
        if (cancelled) return emptyList()
        cancelled = false
        val landscapeStorage = YoStorage.landscapeStorage

        val found   = mutableListOf<ImportCandidate>()
        val context = ActivityContext.get()
        val srcDir  = DocumentFile.fromTreeUri(context, Uri.parse(uri)) ?: return emptyList()
        val queue   = LinkedList<DocumentFile>()

        queue.add(srcDir)

        // The app's own YOWINDOW folder, used below to spot it by URI when the picked tree
        // contains it.
        val targetDir = landscapeStorage.findOrCreateDir(StorageDirType.YOWINDOW)
            ?: return emptyList()

        // Breadth-first search through the picked tree for landscape folders
        var found2 = false
        var dirCount = 0
        // The break inside the for loop only leaves the current folder's children; found2 is what
        // stops the outer search once a landscape folder produced files.
        while (queue.isNotEmpty() && !found2) {
            dirCount++
            val curDir = queue.pop()
            for (child in curDir.listFiles()) {
                if (cancelled) return emptyList()
                // Plain files are ignored at every level; only folders are matched or queued.
                if (!child.isFile)
                    when {
                        // The app's own YOWINDOW folder: only its "landscape" subfolder is read.
                        targetDir.uri == child.uri -> {
                            found2 = collectLandscapeFiles(child, "landscape", found)
                            if (found2) break
                        }

                        child.name == StorageDirType.YOWINDOW.value || child.name == "YoWindowWeather" -> {
                            Log2.info("LandscapeDirImportHelper", "importLandscapesFromUri: found yowindow dir ${child.uri}")
                            found2 = collectLandscapeFiles(child, "landscape", found)
                            // Kotlin's infix or evaluates both sides, so the MY-named subfolder is
                            // collected even when "landscape" already produced files.
                            found2 = found2 or collectLandscapeFiles(child, StorageDirType.MY.value, found)
                            if (found2) break
                        }

                        else -> queue.addLast(child)
                    }
            }
        }

        Log2.debug("LandscapeDirImportHelper", "importLandscapesFromUri: examined $dirCount dirs")
        Log2.info("LandscapeDirImportHelper", "importLandscapesFromUri: found ${found.size} files")

        val copied = mutableListOf<ImportCandidate>()
        // Copy phase: each candidate goes to the directory named by its targetDir tag.
        for (i in 0 until found.size) {
            if (cancelled) return emptyList()
            val imported    = found[i]
            // If the target directory cannot be found or created, all remaining candidates are
            // skipped.
            val targetDir   = landscapeStorage.findOrCreateDir(LandscapeStorage.fromString(imported.targetDir)) ?: break
            var name        = imported.file.name
            if (name == null) continue
            val existingFile = DocumentUtils.findFile(targetDir, name)
            if (existingFile != null) { // Esixts file with the same name, add postfix
                // Example: "forest.yla" already present becomes "forest_<current millis>.yla".
                name = "${name.replace(".yla", "")}_${System.currentTimeMillis()}.yla"
            }
            Log2.debug("LandscapeDirImportHelper", "importLandscapesFromUri: importing ${imported.file.uri}")
            val newFile = targetDir.createFile("application/yowindow", name)
            // A file that cannot be created is reported and skipped; the loop continues with the
            // next candidate.
            if (newFile == null) {
                CrashReporting.recordException(RuntimeException("Importing landscape error: file null"))
                continue
            }
            try {
                val out  = context.contentResolver.openOutputStream(newFile.uri, "w")
                // A candidate counts as copied only when both streams open; the source is deleted
                // only after the copy returns.
                if (out != null) {
                    val inp = context.contentResolver.openInputStream(imported.file.uri)
                    if (inp != null) {
                        FileUtils.copyStream(inp, out)
                        CloseUtils.closeQuietly(out)
                        copied.add(imported)
                        imported.file.delete()
                    }
                }
            } catch (e: IOException) {
                // An IOException skips just this candidate; the next one is still tried.
                Log2.error(e)
            }
        }

        Log2.debug("LandscapeDirImportHelper", "importLandscapesFromUri: copied ${copied.size} files")
        // Holds only the candidates whose copy completed.
        return copied
    }

    class ImportCandidate(
        @JvmField val file: DocumentFile,
        @JvmField val targetDir: String
    )
}
