package rs.lib.mp.file

import java.io.File
import java.io.FileFilter
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import app.core.ActivityProvider

class FsFile(private val path: String) {

    /**
     * The stripped File is built once, on first access, while getPath keeps the original string,
     * scheme included.
     */
    val file: File by lazy {
        File(FileIo.stripFileScheme(path))
    }

    /**
     * Joins the two parts with the platform separator without checking whether path already ends
     * in one.
     */
    constructor(path: String, name: String): this(path + File.separator + name)

    fun exists() = file.exists()

    /** [exists] in the property form its callers read. */
    val exists3: Boolean
        get() = exists()

    fun child(fileName: String) = FileFinder.findChild(file, fileName)

    /**
     * The root delete is attempted even if emptying the directory failed, and the result is true
     * only if both succeeded.
     */
    fun delete(): Boolean {
        val deleteSuccess = if (isDirectory()) {
            DirectoryCleaner.deleteDirectoryContents(this)
        } else {
            true
        }
        val deleteRootSuccess = file.delete()
        return deleteRootSuccess && deleteSuccess
    }

    fun getPath() = path

    /**
     * Returns the path exactly as given; it is not resolved against the working directory.
     */
    fun getAbsolutePath() = path

    fun getName() = file.name

    fun openInputStream() : InputStream? {
        if (path.startsWith("assets://")) {
            return try {
                ActivityProvider.getContext().assets.open(path.substring("assets://".length))
            } catch (e: IOException) {
                null
            }
        }
        val result= try {
            FileInputStream(file)
        } catch (e: IOException) {
            null
        } catch (e: SecurityException) {
            null
        }
        return result
    }

    fun isDirectory() = file.isDirectory

    fun lastModified() = file.lastModified()

    fun listFiles(): Array<FsFile>? {
        return listFiles(AcceptAllFilter())
    }

    fun listFiles(filter: WallpaperColorsFilter): Array<FsFile>? {
        val fileFilter = FileFilter { file -> acceptFile(filter, file) }
        // Null comes back when the platform listing is null, e.g. when this is not a directory or
        // cannot be read.
        val platformFiles = file.listFiles(fileFilter) ?: return null
        val result = ArrayList<FsFile>()
        for (platformFile in platformFiles) {
            if (platformFile != null) {
                result.add(FsFile(platformFile.absolutePath))
            }
        }
        return result.toTypedArray()
    }

    private fun acceptFile(filter: WallpaperColorsFilter, file: File): Boolean {
        return filter.matches(FsFile(file.absolutePath))
    }

    fun mkdirs(): Boolean {
        return file.mkdirs()
    }

    fun renameTo(dest: FsFile): Boolean = file.renameTo(dest.file)

    override fun toString(): String = getPath()

    companion object {

        fun getSeparator(): String = File.separator

    }

    private class AcceptAllFilter: WallpaperColorsFilter {
        override fun matches(file: FsFile): Boolean = true
    }

}
