package app.log3

import app.core.Log2
import app.util2.StringFormat

@Suppress("unused")
object AppLog {
    @JvmField
    var enabled: Boolean = false

    @JvmField
    var verbose = false

    @JvmStatic
    fun logDebug(tag: String, message: String, vararg params: Any?) {
        // Returns before any formatting, so disabled logging never calls the formatter.
        if (!enabled) return
        Log2.logToOutputs(
            tag,
            if (params.isNotEmpty()) StringFormat.format2(message, *params) else message
        )
    }

    @JvmStatic
    fun logVerbose(tag: String, message: String, vararg params: Any?) {
        if (!enabled) return
        // Verbose output needs both enabled and verbose set.
        if (!verbose) return
        Log2.logToOutputs(
            tag,
            if (params.isNotEmpty()) StringFormat.format2(message, *params) else message
        )
    }

    fun logTagged(tag: String, message: String, vararg params: Any?) {
        if (!enabled) return
        // Goes to the severe output, with the tag prefixed as "tag: message".
        Log2.logSevere(
            tag + ": " + (if (params.isNotEmpty()) StringFormat.format2(message, *params) else message)
        )
    }
}
