package rs.lib.mp.file

import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import app.core.ActivityProvider

object FileIo {

    fun writeBytes(path: String, bytes: ByteArray): Boolean {
        return FileUtils.writeBytes(path, bytes)
    }

    fun readText(path: String): String? {
        // Failures while opening or reading the asset return null rather than throwing, and the
        // asset's bytes are decoded as UTF-8.
        if (path.startsWith("assets://")) {
            var assetPath = path.substringAfter("assets://")
            val bytes: ByteArray
            val assetStream: InputStream
            try {
                assetStream = ActivityProvider.getContext().assets.open(assetPath)
            } catch (e: FileNotFoundException) {
                return null
            }
            try {
                bytes = assetStream.readBytes()
                assetStream.close()
            } catch (e: IOException) {
                return null
            }
            return bytes.toString(Charsets.UTF_8)
        }

        val file = File(stripFileScheme(path))
        return FileUtils.readFileText(file)
    }

    fun stripFileScheme(path: String): String {
        if (path.indexOf("file://") == 0) {
            return path.substring("file://".length)
        }
        return path
    }
}
