package landscape.repo

import app.core.Log2
import app.telemetry.CrashReporting
import rs.lib.mp.file.FsFile
import rs.lib.mp.file.StoragePaths
import rs.lib.mp.file.WallpaperColorsFilter
import yo.lib.mp.model.Disk
import yo.lib.mp.model.YoModel

class LandscapeMigrationHelper {
    private val ylaFilter = YlaFileFilter()
    private var migratedFiles = HashMap<String, String>()
    private var targetDirName: String = "YoWindowWeather"
    private var sourceDirName: String = "YoWindow"

    companion object UniqueNamer {
        /**
         * Returns the name with its extension: for "alps" with alps.yla and alps_1.yla already
         * present, the result is alps_2.yla.
         */
        fun nextFreeName(name: String, dir: FsFile): String {
            var index = 0
            var file = FsFile(dir.getPath(), name + ".yla")
            while (file.exists()) {
                index++;
                file = FsFile(dir.getPath(), name+"_"+index+".yla")
            }
            return file.getName();
        }
    }

    private class YlaFileFilter : WallpaperColorsFilter {
        override fun matches(file: FsFile): Boolean {
            // Matches names ending in "yla" with no dot check, so a name such as "foyla" also
            // matches.
            return file.getName().endsWith("yla")
        }
    }

    init {
        if (YoModel.isFree) {
            this.targetDirName = "YoWindow"
            this.sourceDirName = "YoWindowWeather"
        }
    }

    private fun landscapeDirPath(dirName: String): String {
        val storageRoot = StoragePaths.getExternalStorageDirPath()
        return storageRoot + FsFile.getSeparator() + dirName + FsFile.getSeparator() + "landscape"
    }

    fun getMigratedFiles(): MutableMap<String, String> {
        return this.migratedFiles
    }

    fun hasSourceFiles(): Boolean {
        val sourceDir = FsFile(landscapeDirPath(sourceDirName))
        if (!sourceDir.exists()) {
            return false
        }
        val files = sourceDir.listFiles(ylaFilter)
        // A failed listing (null) counts as having no source files.
        return files != null && files.size > 0
    }

    fun migrate(): Boolean {
        Log2.logToOutputs("LandscapeMigrationHelper", "migrate")
        // Cleared at the start; the map built below only replaces it once all moves are done.
        this.migratedFiles.clear()
        var success = true
        val sourceDir = FsFile(landscapeDirPath(sourceDirName))
        if (!sourceDir.exists()) {
            Log2.logToOutputs("LandscapeMigrationHelper", "migrate: source dir does NOT exists")
            // A missing source directory or an empty listing is treated as success; only a null
            // listing returns false.
            return true
        }
        val files = sourceDir.listFiles(ylaFilter)
        if (files == null) {
            Log2.logToOutputs("LandscapeMigrationHelper", "migrate: problem listing files")
            return false
        }
        Log2.logToOutputs("LandscapeMigrationHelper", "migrate: source files count ${files.size}")
        if (files.size == 0) {
            return true
        }
        Log2.logToOutputs("LandscapeMigrationHelper", "migrate: from $sourceDirName to $targetDirName")
        val targetDir = FsFile(landscapeDirPath(targetDirName))
        targetDir.mkdirs()
        val migratedFiles = HashMap<String, String>()
        val masterLandscapeDir = Disk.getStorageDir(1)
        for (file in files) {
            // Strips every ".yla" occurrence; nextFreeName then appends the extension again.
            var newName = file.getName().replace(".yla", "")
            newName = nextFreeName(newName, masterLandscapeDir)
            val newFile = FsFile(masterLandscapeDir.getPath(), newName)
            val success2 = file.renameTo(newFile)
            Log2.logToOutputs("LandscapeMigrationHelper", "migrate: moving ${file.getPath()} to ${newFile.getPath()} success=$success2")
            if (!success2) {
                success = false
            }
            // If a move left both files present, the source is deleted, and a failed delete is
            // reported to crash reporting.
            if (newFile.exists() && file.exists()) {
                if (!file.delete()) {
                    CrashReporting.recordException(IllegalStateException("Problem removing file: ${file.getPath()}"))
                }
            }
            Log2.logToOutputs("LandscapeMigrationHelper", "migrate: moving file ok=$success2")
            // Only successful moves are mapped, so a failed rename makes migrate return false and
            // leaves no entry for that file.
            if (success2) {
                migratedFiles["file://" + file.getPath()] = "file://" + newFile.getPath()
            }
        }
        Log2.logToOutputs("LandscapeMigrationHelper", "migrate: finished")
        this.migratedFiles = migratedFiles
        return success
    }
}
