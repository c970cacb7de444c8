/*
 * A static facade over Log2. The debug-level calls info, i, log, debug and d all lead to logDebug,
 * and trace leads to logVerbose. These are dropped while enabled is false, and verbose output also
 * needs verbose to be true. Warnings and errors always go to Log2.logSevere, and the tagged forms
 * are prefixed "tag: ". Throwables go to Log2.logException.
 */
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
        if (!enabled) return
        // StringFormat.format2 runs only when params are passed, so a message with placeholders
        // and no params is printed exactly as written.
        Log2.logToOutputs(
            tag,
            if (params.isNotEmpty()) StringFormat.format2(message, *params) else message
        )
    }

    @JvmStatic
    fun logVerbose(tag: String, message: String, vararg params: Any?) {
        if (!enabled) return
        if (!verbose) return
        Log2.logToOutputs(
            tag,
            if (params.isNotEmpty()) StringFormat.format2(message, *params) else message
        )
    }

    /**
     * Unlike logDebug, this writes through logSevere with the tag prefixed, yet it still prints
     * nothing while enabled is false.
     */
    fun logTagged(tag: String, message: String, vararg params: Any?) {
        if (!enabled) return
        Log2.logSevere(
            tag + ": " + (if (params.isNotEmpty()) StringFormat.format2(message, *params) else message)
        )
    }

    var isEnabled: Boolean
        get() = enabled
        set(value) {
            enabled = value
        }

    var isVerbose: Boolean
        get() = verbose
        set(value) {
            verbose = value
        }

    @JvmStatic
    fun info(message: String) = logDebug("YoPrint", message)

    @JvmStatic
    fun info(tag: String, message: String, vararg params: Any?) = logDebug(tag, message, *params)

    @JvmStatic
    fun i(message: String) = logDebug("YoPrint", message)

    @JvmStatic
    fun i(tag: String, message: String, vararg params: Any?) = logDebug(tag, message, *params)

    @JvmStatic
    fun log(message: String) = logDebug("YoPrint", message)

    @JvmStatic
    fun log(tag: String, message: String, vararg params: Any?) = logDebug(tag, message, *params)

    @JvmStatic
    fun debug(tag: String, message: String, vararg params: Any?) = logDebug(tag, message, *params)

    @JvmStatic
    fun d(tag: String, message: String, vararg params: Any?) = logDebug(tag, message, *params)

    @JvmStatic
    fun trace(tag: String, message: String, vararg params: Any?) = logVerbose(tag, message, *params)

    // Warnings and errors are not gated by enabled.
    @JvmStatic
    fun warn(message: String) = Log2.logSevere(message)

    @JvmStatic
    fun warn(tag: String, message: String) = Log2.logSevere("$tag: $message")

    @JvmStatic
    fun warning(message: String) = Log2.logSevere(message)

    @JvmStatic
    fun w(message: String) = Log2.logSevere(message)

    @JvmStatic
    fun w(tag: String, message: String) = Log2.logSevere("$tag: $message")

    @JvmStatic
    fun error(message: String) = Log2.logSevere(message)

    @JvmStatic
    fun error(tag: String, message: String) = Log2.logSevere("$tag: $message")

    /**
     * The Throwable goes to logException as it is, with no tag or message added.
     */
    @JvmStatic
    fun error(e: Throwable) = Log2.logException(e)

    @JvmStatic
    fun logException(e: Throwable) = Log2.logException(e)
}
