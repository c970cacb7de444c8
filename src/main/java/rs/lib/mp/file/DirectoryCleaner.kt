/*
 * Deletes the entries directly inside a directory through FsFile.delete, which calls back here for
 * each subdirectory, and reports whether every attempted deletion succeeded.
 */
package rs.lib.mp.file

import app.core.Log2

object DirectoryCleaner {

    @JvmStatic
    fun deleteDirectoryContents(directory: FsFile): Boolean {
        Log2.i("deleting dir contents, path=${directory.getPath()}")
        var result = true

        // A missing directory or a listing that returns null counts as success, so callers get
        // true with nothing deleted.
        if (directory.exists()) {
            val files = directory.listFiles()
            if (files == null) {
                return result
            }

            for (file in files) {
                // stops deleting once a deletion has failed
                result = result && file.delete()
            }
        }

        return result
    }

}
