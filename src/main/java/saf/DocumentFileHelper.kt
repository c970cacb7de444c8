package saf

import androidx.documentfile.provider.DocumentFile

/**
 * Lookups in SAF document trees.
 */
object DocumentFileHelper {
    /** The direct child of [dir] named [name], or null when [dir] holds none. */
    @JvmStatic
    fun findFile(dir: DocumentFile, name: String): DocumentFile? {
        for (child in dir.listFiles()) {
            if (child.name == name) return child
        }
        return null
    }
}
