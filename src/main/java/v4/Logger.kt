/*
 * Every public method funnels into write, which drops the call while enabled is false, falls back
 * to TAG when the tag is null, and prints at the priority that method names. Info, warning and
 * error output is gated only by enabled. Debug methods first check debugEnabled, and verbose
 * methods check isVerboseEnabled. The switches are public fields read on each call, so a change
 * applies from the next call on.
 */
package v4

import android.util.Log

/**
 * Tagged logging through android.util.Log. Messages given with arguments are formatted
 * printf-style ("%d", "%s", "%b"); debug output needs debugEnabled, verbose output
 * verboseEnabled, and nothing is written while enabled is off.
 */
object Logger {
    private const val TAG = "YoPrint"

    @JvmField
    var enabled = true
    @JvmField
    var debugEnabled = true
    @JvmField
    var verboseEnabled = false
    /**
     * Verbose output is on when this or verboseEnabled is set.
     */
    @JvmField
    var verbose = false
    @JvmField
    var releaseMode = false
    @JvmField
    var isDebug = true
    @JvmField
    var deferSurfacePause = false
    @JvmField
    var preserveEglContextOnPause = false

    val isEnabled: Boolean
        get() = enabled
    val isDebugEnabled: Boolean
        get() = enabled && debugEnabled
    /**
     * Example: enabled true, verboseEnabled false and verbose true gives true; enabled false gives
     * false whatever the other two are.
     */
    val isVerboseEnabled: Boolean
        get() = enabled && (verboseEnabled || verbose)

    /**
     * String.format runs only when arguments are given, so "100%" with no arguments prints as
     * written, while a format that doesn't match its arguments throws from String.format. A null
     * message prints as "null".
     */
    private fun text(message: String?, args: Array<out Any?>): String =
        if (args.isEmpty() || message == null) message.toString() else String.format(message, *args)

    private fun write(priority: Int, tag: String?, message: String?, args: Array<out Any?>) {
        if (!enabled) return
        // Log.println writes one entry at the given priority, so every overload keeps its level.
        Log.println(priority, tag ?: TAG, text(message, args))
    }

    // Info
    @JvmStatic fun info(message: String?) = write(Log.INFO, TAG, message, emptyArray())
    /**
     * Called with no arguments, the vararg array is empty and the message is printed unformatted.
     */
    @JvmStatic fun info(tag: String?, message: String?, vararg args: Any?) = write(Log.INFO, tag, message, args)
    @JvmStatic fun i(tag: String?, message: String?) = write(Log.INFO, tag, message, emptyArray())
    @JvmStatic fun log(message: String?) = write(Log.INFO, TAG, message, emptyArray())
    @JvmStatic fun log(tag: String?, message: String?, vararg args: Any?) = write(Log.INFO, tag, message, args)
    @JvmStatic fun logWithTag(tag: String?, message: String?) = write(Log.INFO, tag, message, emptyArray())
    @JvmStatic fun logTagged(tag: String?, message: String?) = write(Log.INFO, tag, message, emptyArray())
    @JvmStatic fun infof(tag: String?, format: String?, vararg args: Any?) = write(Log.INFO, tag, format, args)
    @JvmStatic fun infoFormat(tag: String?, format: String?, vararg args: Any?) = write(Log.INFO, tag, format, args)
    @JvmStatic fun logFormat(tag: String?, format: String?, vararg args: Any?) = write(Log.INFO, tag, format, args)
    @JvmStatic fun logFormatted(tag: String?, format: String?, vararg args: Any?) = write(Log.INFO, tag, format, args)
    @JvmStatic fun format(tag: String?, format: String?, vararg args: Any?) = write(Log.INFO, tag, format, args)

    // Debug
    @JvmStatic fun debug(message: String?) {
        // The test here is debugEnabled alone; write still drops the call while enabled is off, so
        // the result matches isDebugEnabled.
        if (debugEnabled) write(Log.DEBUG, TAG, message, emptyArray())
    }
    @JvmStatic fun debug(tag: String?, message: String?, vararg args: Any?) {
        if (debugEnabled) write(Log.DEBUG, tag, message, args)
    }
    @JvmStatic fun d(tag: String?, message: String?) {
        if (debugEnabled) write(Log.DEBUG, tag, message, emptyArray())
    }
    @JvmStatic fun debugf(tag: String?, format: String?, vararg args: Any?) {
        if (debugEnabled) write(Log.DEBUG, tag, format, args)
    }
    @JvmStatic fun debugFormat(tag: String?, format: String?, vararg args: Any?) {
        if (debugEnabled) write(Log.DEBUG, tag, format, args)
    }

    // Verbose
    @JvmStatic fun verbose(tag: String?, message: String?, vararg args: Any?) {
        // isVerboseEnabled already includes enabled, so write's own check never changes the
        // outcome here.
        if (isVerboseEnabled) write(Log.VERBOSE, tag, message, args)
    }
    @JvmStatic fun verboseFormat(tag: String?, format: String?, vararg args: Any?) {
        if (isVerboseEnabled) write(Log.VERBOSE, tag, format, args)
    }

    // Warnings and errors
    @JvmStatic fun warn(message: String?) = write(Log.WARN, TAG, message, emptyArray())
    @JvmStatic fun warn(tag: String?, message: String?) = write(Log.WARN, tag, message, emptyArray())
    @JvmStatic fun warning(message: String?) = write(Log.WARN, TAG, message, emptyArray())
    @JvmStatic fun warning(tag: String?, message: String?) = write(Log.WARN, tag, message, emptyArray())
    @JvmStatic fun e(message: String?) = write(Log.ERROR, TAG, message, emptyArray())
    @JvmStatic fun error(message: String?) = write(Log.ERROR, TAG, message, emptyArray())
    @JvmStatic fun error(tag: String?, message: String?) = write(Log.ERROR, tag, message, emptyArray())
    /**
     * The whole stack trace goes out as a single error entry under TAG, with no formatting
     * applied.
     */
    @JvmStatic fun error(t: Throwable?) = write(Log.ERROR, TAG, Log.getStackTraceString(t), emptyArray())
    @JvmStatic fun logError(message: String?) = write(Log.ERROR, TAG, message, emptyArray())
    @JvmStatic fun logError(t: Throwable) = write(Log.ERROR, TAG, Log.getStackTraceString(t), emptyArray())
    @JvmStatic fun logException(t: Throwable) = write(Log.ERROR, TAG, Log.getStackTraceString(t), emptyArray())

    /**
     * Wraps t so that its report also carries the trace of the place that logs it.
     */
    @JvmStatic fun wrapError(t: Throwable): Throwable = RuntimeException(t)
}
