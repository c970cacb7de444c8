/*
 * Reads image data from a file; each open creates a new stream, which throws when the file cannot
 * be opened.
 */
package app.imagesource

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.InputStream

internal class FileSource(private val file: File) : ImageSource() {
    @Throws(FileNotFoundException::class)
    override fun openStream(): InputStream? {
        return FileInputStream(file)
    }
}
