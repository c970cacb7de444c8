package app.util

import java.util.Locale

/**
 * Byte counts as people read them, in steps of 1024: 512 gives "512 B", 1536 gives "1.5 KB",
 * 3221225472 gives "3.0 GB".
 */
object SizeFormatter {
    private val units = arrayOf("B", "KB", "MB", "GB", "TB", "PB", "EB")

    @JvmStatic
    fun formatBytes(bytes: Long): String {
        if (bytes < 1024L && bytes > -1024L) return "$bytes B"
        var value = bytes.toDouble()
        var unit = 0
        while ((value >= 1024.0 || value <= -1024.0) && unit < units.size - 1) {
            value /= 1024.0
            unit++
        }
        return String.format(Locale.US, "%.1f %s", value, units[unit])
    }
}
