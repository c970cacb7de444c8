/*
 * Reads one entry of an already open ZipFile. Each open asks the ZipFile for a new stream over
 * that entry, so the ZipFile must stay open while such streams are read.
 */
package app.imagesource

import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipFile

internal class ZipEntrySource(private val zipEnry: ZipEntry, private val zipFile: ZipFile) :
    ImageSource() {
    @Throws(IOException::class)
    override fun openStream(): InputStream {
        return zipFile.getInputStream(zipEnry)
    }

}
