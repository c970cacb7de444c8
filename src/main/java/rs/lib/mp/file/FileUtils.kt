/*
 * Gathers stateless stream and file helpers for copying, reading, writing, deleting and image type
 * checks. Most report failure through a false or null result and log the error, while copyStream,
 * copyFile and readJsonAsset let IOException escape. The stream helpers neither open nor close the
 * streams they are given.
 */
package rs.lib.mp.file

import android.content.Context
import android.net.Uri
import app.core.ActivityProvider
import app.core.Log2
import json.JsonCasts
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtils
import app.telemetry.CrashReporting
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.io.PrintWriter
import java.io.UnsupportedEncodingException
import java.nio.channels.FileChannel
import java.util.Locale

object FileUtils {
    @JvmStatic
    @Throws(IOException::class)
    fun copyStream(src: InputStream, dst: OutputStream) {
        // Copies in 4096-byte chunks until read returns -1, then flushes; neither stream is closed
        // here.
        val buffer = ByteArray(4096)
        var len: Int
        while (src.read(buffer).also { len = it } != -1) {
            dst.write(buffer, 0, len)
        }
        dst.flush()
    }

    /**
     * Copy files and folders by relative path from source directory to destination directory
     */
    @JvmStatic
    fun copyRelativeFiles(srcDir: java.io.File, dstDir: java.io.File, relativePaths: Array<String>): Boolean {
        var result = true
        for (relativePath in relativePaths) {
            val src = java.io.File(srcDir.absolutePath, relativePath)
            val dst = java.io.File(dstDir.absolutePath, relativePath)
            // A missing source stops the loop with false, leaving the earlier paths already
            // copied.
            if (!src.exists()) {
                return false
            }
            try {
                val dstParentDir = checkNotNull(dst.parentFile)
                if (!dstParentDir.exists()) {
                    val mkdirsResult = dstParentDir.mkdirs()
                    result = result && mkdirsResult
                    if (!mkdirsResult) {
                        // A parent directory that cannot be created marks the result false but
                        // moves on to the next path.
                        continue
                    }
                }
                if (!copyRecursive(src, dst)) {
                    return false
                }
            } catch (e: Exception) {
                // Any exception is logged, the result becomes false and the loop carries on.
                CrashReporting.instance.log(e)
                result = false
            }
        }
        return result
    }

    @Throws(IOException::class)
    private fun copyRecursive(src: java.io.File, dst: java.io.File): Boolean {
        if (src.isDirectory) {
            // A source directory needs mkdirs to return true for its destination; when it returns
            // false, the whole copy reports false.
            if (!dst.mkdirs()) {
                Log2.warn("mkdirs failed, dir=$dst")
                return false
            }
            // A null listing is treated as an empty directory.
            val files = src.listFiles() ?: return true
            for (i in files.indices) {
                val nxtSrc = files[i]
                val nxtDst = java.io.File(dst, files[i].name)
                if (!copyRecursive(nxtSrc, nxtDst)) {
                    return false
                }
            }
        } else {
            return copyFile(src, dst) != null
        }
        return true
    }

    @JvmStatic
    fun isImageUri(uri: Uri?): Boolean {
        if (uri == null) return false
        val path = uri.lastPathSegment ?: return false
        // The last segment is lowercased with Locale.ROOT, so "PHOTO.JPG" matches.
        val lowercasePath = path.lowercase(Locale.ROOT)
        return lowercasePath.endsWith(".png") || lowercasePath.endsWith(".jpg")
    }

    @JvmStatic
    fun isImageUrl(url: String): Boolean {
        // Unlike isImageUri this check is case-sensitive: "a.JPG" gives false.
        return url.endsWith(".png") || url.endsWith(".jpg")
    }

    @JvmStatic
    fun isImageMimeType(mimeType: String?): Boolean {
        return if (mimeType == null) false else mimeType.startsWith("image") && (mimeType.contains("jpeg") || mimeType.contains("png")) || mimeType == "image/*"
    }

    @JvmStatic
    @Throws(IOException::class)
    fun readJsonAsset(path: String): JsonObject {
        val inputStream = ActivityProvider.instance.getContext().getAssets().open(path)
        val size = inputStream.available()
        val buffer = ByteArray(size)
        // Reads available() bytes in one call; the Kotlin String constructor then decodes them as
        // UTF-8.
        inputStream.read(buffer)

        val data = String(buffer)

        val json = JsonUtils.parseJson(data)

        try {
            inputStream.close()
        } catch (e: IOException) {
            CrashReporting.instance.log(e)
        }
        // The parsed value is returned through JsonCasts.asObject.
        return JsonCasts.asObject(json)
    }

    @JvmStatic
    fun readBytes(inputStream: InputStream): ByteArray {
        // Buffers the whole stream in memory in 1024-byte chunks; the stream is left open.
        val byteBuffer = ByteArrayOutputStream()
        val bufferSize = 1024
        val buffer = ByteArray(bufferSize)
        var len: Int
        while (inputStream.read(buffer).also { len = it } != -1) {
            byteBuffer.write(buffer, 0, len)
        }
        return byteBuffer.toByteArray()
    }


    fun closeQuietly(closeable: Closeable?) {
        try {
            closeable?.close()
        } catch (ioe: IOException) {
            // Failures are printed, not rethrown, and a null closeable is a no-op.
            ioe.printStackTrace()
            // ignore
        }
    }

    /**
     * Copy file to destination.
     * @return a new file, or null if a file could not be opened.
     */
    @Throws(IOException::class)
    fun copyFile(file: java.io.File?, dst: java.io.File): java.io.File? {
        val newFile = java.io.File(dst.path)
        var inChannel: FileChannel? = null
        var outChannel: FileChannel? = null
        try {
            // Other IOExceptions, such as one from transferTo, propagate to the caller after both
            // channels are closed.
            inChannel = FileInputStream(file!!).channel
            outChannel = FileOutputStream(newFile).channel
            // transferTo is called once, covering the whole source from position 0.
            inChannel.transferTo(0, inChannel.size(), outChannel)
        } catch (e: FileNotFoundException) {
            Log2.error(e)
            return null
        } finally {
            inChannel?.close()
            outChannel?.close()
        }
        return newFile
    }

    /**
     * Create a temporary file in the "camera" folder of the cache directory.
     *
     * @param context The context whose cache directory is used
     * @param fileName Prefix that createTempFile combines with a random
     * number to build the file name.
     * @param extension The file extension to use
     * @return The created file, or null if it could not be created.
     */
    fun createCameraTempFile(context: Context, fileName: String, extension: String): java.io.File? {
        val tempDir = java.io.File(context.cacheDir, "camera")
        if (!tempDir.exists()) {
            // The mkdirs result is not checked, so a failure surfaces as the IOException from
            // createTempFile below.
            tempDir.mkdirs()
        }
        var result: java.io.File? = null
        try {
            // An IOException is logged and leaves result null.
            result = java.io.File.createTempFile(fileName, extension, tempDir)
        } catch (e: IOException) {
            Log2.error(e)
        }
        return result
    }

    @Throws(FileNotFoundException::class)
    fun readFileText(file: java.io.File): String? {
        // FileNotFoundException reaches the caller; read errors are handled by readText.
        val fis = FileInputStream(file)
        return readText(fis)
    }

    /**
     * Read text from a stream; lines are joined without separators, empty text gives null.
     */
    fun readText(inputStream: InputStream): String? {
        var result: String? = null
        val baos = StringBuilder()
        try {
            val reader = BufferedReader(InputStreamReader(inputStream, Charsets.UTF_8))
            var line: String?
            while (reader.readLine().also { line = it } != null) {
                // Lines lose their separators, so "a\nb\n" becomes "ab".
                baos.append(line)
            }
            // Closing the reader also closes the given stream, but only when reading succeeded.
            reader.close()
        } catch (e: UnsupportedEncodingException) {
            CrashReporting.instance.log(e)
            return null
        } catch (e: IOException) {
            CrashReporting.instance.log(e)
            return null
        } catch (e: Exception) {
            CrashReporting.instance.log(e)
            return null
        }
        result = baos.toString()
        // Empty text, including a file of only line breaks, becomes null.
        if (result == "") result = null
        return result
    }

    fun writeText(out: OutputStream, text: String) {
        // PrintWriter reports no IOException, so write errors pass silently; the stream is flushed
        // but not closed.
        val writer = PrintWriter(out)
        writer.write(text)
        writer.flush()
    }

    fun saveStreamToFile(inputStream: InputStream, downloadFolder: java.io.File, fileName: String): Boolean {
        val outputFile = java.io.File(downloadFolder, fileName)
        if (outputFile.exists()) {
            // An existing file is deleted first so the new content replaces it.
            outputFile.delete()
        }
        var fos: FileOutputStream? = null
        try {
            fos = FileOutputStream(outputFile)
            val bufferLength = 1024
            val buffer = ByteArray(bufferLength)
            var len: Int
            while (inputStream.read(buffer, 0, bufferLength).also { len = it } != -1) {
                fos.write(buffer, 0, len)
            }
            fos.flush()
        } catch (e: IOException) {
            // On a read or write failure the method returns false, and the partly written file is
            // left in place.
            return false
        } finally {
            try {
                // Close errors are ignored; the input stream is left open for the caller.
                fos?.close()
            } catch (ignored: IOException) {
            }
        }
        return true
    }

    fun writeBytes(path: String, data: ByteArray): Boolean {
        try {
            val file = java.io.File(path)
            val out = FileOutputStream(file)
            out.write(data, 0, data.size)
            out.flush()
            closeQuietly(out)
            return true
        } catch (e: IOException) {
            // Any IOException, including one from opening the file, yields false.
            return false
        }
    }


    /** Deletes the directory with everything below it; true when nothing of it is left. */
    @JvmStatic
    fun deleteDirectory(dir: java.io.File): Boolean {
        // A directory that does not exist already counts as deleted.
        if (!dir.exists()) return true
        return dir.deleteRecursively()
    }

}
