/*
 * Clears Picasso's cached image for the file's path so it reloads.
 */
package app.base2

import com.squareup.picasso.Picasso
import rs.lib.mp.file.FsFile
import java.io.File

object ThumbnailInvalidator {
    fun invalidateFile(file: FsFile) {
        Picasso.get().invalidate(File(file.getPath()))
    }
}
