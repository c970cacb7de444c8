/*
 * Formats tagged messages and writes them to shared log sinks under one fixed tag. The `enabled`
 * flag silences info, warning and debug output, but `logException` ignores it and always forwards
 * to `Logger.error`. Info goes to `Log2`, warnings to `Logger`. Debug messages are formatted and
 * then passed through `logInfo`, so they end up wrapped in brackets twice.
 */
package app.log2

import app.core.Log2
import v4.Logger
import java.util.Locale

object AppLogger {
    @JvmField
    var enabled: Boolean = true

	@JvmStatic
	fun logInfo(tag: String?, message: String, vararg args: Any?) {
		if (!enabled) {
			return
		}
		@Suppress("NAME_SHADOWING") var message = message
		if (args.isNotEmpty()) {
			// Arguments are formatted with `Locale.US` so numbers keep a dot separator on any
			// device. With no arguments the message is used as is, so a bare `%` in it cannot
			// throw.
			message = String.format(Locale.US, message, *args)
		}
		// For example, tag "Net" and message "ok" give "[Net]: ok", and a null tag gives "[null]:
		// ok".
		message = String.format("[%s]: %s", tag, message)
		Log2.info("AuthorLandscape.ValdeRo", message)
    }

    @JvmStatic
    fun logWarning(tag: String?, message: String, vararg args: Any?) {
		if (!enabled) {
			return
		}
        var message = message
        if (args.isNotEmpty()) {
            message = String.format(Locale.US, message, *args)
        }
        message = String.format("[%s]: %s", tag, message)
        Logger.warning("AuthorLandscape.ValdeRo", message)
    }

    @JvmStatic
    fun logException(e: Throwable?) {
        Logger.error(e)
    }

    @JvmStatic
    fun logDebug(tag: String?, message: String, vararg args: Any?) {
        var message = message
        if (!enabled) {
            return
        }
        if (args.size > 0) {
            message = String.format(Locale.US, message, *args)
        }
        message = String.format("[%s]: %s", tag, message)
        // Debug output goes through the info channel with an extra prefix
        logInfo("AuthorLandscape.ValdeRo", message)
    }
}
