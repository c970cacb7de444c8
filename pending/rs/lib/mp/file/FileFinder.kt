package rs.lib.mp.file

/**
 * Matches by exact name among listed children; returns null when this is not a readable directory
 * or has no such child.
 */
fun java.io.File.findChild(fileName: String): FsFile? {
    val list = this.list() ?: return null
    val childFileName = list.find { it == fileName } ?: return null
    return FsFile(this.absolutePath + FsFile.getSeparator() + childFileName)
}

object FileFinder {
    fun findChild(file: java.io.File, fileName: String): FsFile? = file.findChild(fileName)
}
