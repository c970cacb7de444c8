/*
 * Saves an edited photo landscape as a document in the MY landscape storage directory through
 * DocumentFile. getOutputName first writes a zip of photo and mask into a new temp document. It
 * then renames the current document aside, gives the temp document the final name, deletes the
 * renamed-aside document and points photoData at the new URI. The lazy properties are resolved on
 * first use and then shared by those steps. On failure the error is logged, reported in non-debug
 * builds and rethrown as Error in debug builds. getOutputName returns null in every case.
 */
package app.base

import androidx.documentfile.provider.DocumentFile
import app.core.DebugFlags
import app.imagesource.BitmapSource
import app.imagesource.ByteArraySource
import app.imagesource.ImageSource
import app.imagesource.SizeSource
import app.imagesource.UriSource
import app.imagesource.ZipEntrySource
import app.log2.AppLogger
import photo.PhotoData
import photo.PhotoLandscapeHelper
import app.telemetry.CrashReporting
import yo.lib.mp.model.landscape.saf.LandscapeStorage
import yo.lib.mp.model.landscapeStorage
import yo.lib.mp.model.storage.YoStorage
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipFile

class DocumentStorageSaver(
    val photoData: PhotoData,
    customLandscapeName: String?,
) : LandscapeExporter(checkNotNull(photoData.landscapeInfo), "DocumentStorageSaver", customLandscapeName) {
    // Copy of the current document in the cache, used to read its photo entry
    private val cacheFile by lazy {
        // The cache copy is rebuilt from scratch: any old cache file is deleted, then the document
        // at photoData.uri is streamed into it.
        val outFile = helper.getFile(documentName, 5)
        outFile.parentFile?.mkdirs()
        outFile.delete()
        val out = FileOutputStream(outFile)
        val uri = checkNotNull(photoData.uri)
        // A null descriptor from the content resolver becomes an IOException.
        val fd = context.contentResolver.openFileDescriptor(uri, "r")
            ?: throw IOException("Failed to open FD")
        val ins = FileInputStream(fd.fileDescriptor)
        AppLogger.logDebug("DocumentStorageSaver", "backupPreviousDocument: to %s", outFile.absolutePath)
        ins.copyTo(out)
        ins.close()
        out.close()
        outFile
    }

    private val myDirectory by lazy {
        YoStorage.landscapeStorage.findOrCreateDir(LandscapeStorage.StorageDirType.MY)
            ?: throw IOException("Unable to open my directory")
    }

    private var previousDocument: DocumentFile? = null

    /**
     * The epoch-millis prefix keeps the temp name apart from the final one, so for documentName N
     * the temp is named like 123_N; any leftover with that exact name is deleted first.
     */
    private val tempDocument by lazy {
        val fileName = documentName
        val name = System.currentTimeMillis().toString() + "_" + fileName
        myDirectory.findFile(name)?.delete()
        myDirectory.createFile("application/yowindow", name)
            ?: throw IOException("Failed to create document $name")
    }

    private val documentName by lazy {
        // A custom name gets the landscape extension; otherwise the current document's name is
        // used, and checkNotNull throws when no current document is found.
        customLandscapeName?.let { PhotoLandscapeHelper.withLandscapeExtension(it) }
            ?: checkNotNull(findCurrentDocument()?.name)
    }

    @Throws(IOException::class)
    private fun openPhotoSource(): ImageSource {
        // With a source, the photo is read from its URI; otherwise it comes from the photo.jpg
        // entry of the cache copy, and !! throws when that entry is missing.
        return if (photoData.hasSource()) {
            UriSource(context, checkNotNull(photoData.sourceUri))
        } else {
            val file = ZipFile(cacheFile.absolutePath)
            val entry = file.getEntry("photo.jpg")!!
            ZipEntrySource(entry, file)
        }
    }

    private fun findCurrentDocument(): DocumentFile? {
        // A photo with a source but no sourcePhoto has no stored document yet.
        if (photoData.hasSource() && photoData.sourcePhoto == null) return null
        val myUri = checkNotNull(photoData.sourcePhoto?.uri ?: photoData.uri)
        val document = DocumentFile.fromSingleUri(context, myUri) ?: throw IOException("Failed to open document")
        val name = document.name ?: throw IOException("Failed get document name")
        // The document is matched by name inside myDirectory, so one stored elsewhere yields null.
        return myDirectory.findFile(name)
    }

    /**
     * Returns false when there is no current document. Otherwise it remembers the document in
     * previousDocument so getOutputName can delete it later, and appends ".<millis>" to its name
     * to free the final name for the temp document.
     */
    private fun renameCurrentDocument(): Boolean {
        val doc = findCurrentDocument() ?: return false
        val name = doc.name ?: return false
        previousDocument = doc
        val newName = name + "." + System.currentTimeMillis()
        AppLogger.logDebug("DocumentStorageSaver", "renameCurrentDocument: -> %s", newName)
        return doc.renameTo(newName)
    }

    private fun renameTempDocumentToCurrent() {
        val name = documentName
        val previousDoc = myDirectory.findFile(name)
        // The final name can still be taken when renameCurrentDocument found nothing or failed.
        // Then the holder is moved aside, the temp takes the name and the holder is deleted. Each
        // check throws IllegalStateException on a failed rename, which getOutputName's catch
        // handles.
        if (previousDoc != null) {
            AppLogger.logDebug(logTag, "renameTempDocumentToCurrent: " + name + " file already exists")
            check(previousDoc.renameTo(name + "." + System.currentTimeMillis()))
            check(tempDocument.renameTo(name))
            previousDoc.delete()
        } else {
            check(tempDocument.renameTo(name))
        }
        AppLogger.logInfo(logTag, "renameTempDocumentToCurrent: -> " + tempDocument.uri)
        // Later saves find the current document through this new URI.
        photoData.setUri(tempDocument.uri)
    }

    override fun getOutputName(): String? {
        AppLogger.logInfo("DocumentStorageSaver", "save: customLandscapeName=" + label)
        try {
            AppLogger.logInfo("DocumentStorageSaver", "save: writing to %s", tempDocument.uri)
            val os = context.contentResolver.openOutputStream(tempDocument.uri)
                ?: throw IOException("Failed to open OutputStream")
            val photoBytes = photoData.photoBytes
            // In-memory photo bytes take precedence over reading the photo from the source or the
            // cache copy.
            val photoStreamSource: ImageSource = photoBytes?.let { ByteArraySource(it) } ?: openPhotoSource()
            AppLogger.logDebug("DocumentStorageSaver", "save: using photo bytes stream " + photoStreamSource)
            // Without a mask, only the photo's width and height are passed, and photoData.photo
            // must then be non-null.
            val maskSource: ImageSource = photoData.mask?.let { BitmapSource(it) }
                ?: run {
                    val photo = checkNotNull(photoData.photo)
                    SizeSource(photo.width, photo.height)
                }
            writeToZip(os, photoStreamSource, maskSource)
            os.flush()
            os.close()
            // The renames happen only after the temp document is fully written and closed, so a
            // failed write leaves the current document under its name.
            renameCurrentDocument()
            renameTempDocumentToCurrent()
            previousDocument?.let {
                AppLogger.logDebug("DocumentStorageSaver", "save: removing previous file " + it.name)
                it.delete()
                previousDocument = null
            }
            // The source URI is deleted only after the new document is in place, and only when
            // enabled is set.
            if (enabled) {
                deleteUri(checkNotNull(photoData.sourceUri))
            }
            preserveSource = true
        } catch (e: Exception) {
            AppLogger.logDebug("DocumentStorageSaver", "save: error - " + e.message)
            e.printStackTrace()
            val ex = RuntimeException("Error saving landscape", e)
            if (!DebugFlags.debug) {
                val cr = CrashReporting
                cr.setStringKey("photoData", photoData.toString())
                cr.recordException(ex)
            }
            if (DebugFlags.debug) {
                throw Error(ex)
            }
        }
        return null
    }
}
