/*
 * Sends log text to Android's log and to crash-reporting breadcrumbs, and also to LogFlags.buffer
 * while LogFlags.bufferEnabled is set; it also turns throwables into stack-trace strings. logInfo
 * and logToOutputs reach all three outputs, and logDebug does so only while
 * DebugFlags.verboseLogging is set. logSevere writes to Android's log and a breadcrumb, while
 * logError and logVerbose write only to Android's log. Log2 maps many call names onto these
 * functions, and its String? parameters go through toString(), so a null prints as "null".
 */
package app.core

import app.telemetry.Analytics
import app.telemetry.CrashReporting
import android.util.Log
import java.io.PrintWriter
import java.io.StringWriter
import app.time.TimeUtils

// Logging functions.

var accumulatedLog: String = ""
  /**
   * Only appendLog writes it; it grows with every call and nothing here trims it.
   */
  private set

fun logDebug(tag: String, text: String) {
  if (!DebugFlags.verboseLogging) return
  logToOutputs(tag, text)
}

fun logError(tag: String, text: String) {
  Log.e(tag, text)
}

fun logVerbose(tag: String, text: String) {
  Log.v(tag, text)
}

fun logException(e: Throwable) {
  logSevere(getStackTrace(e))
}

/**
 * The label key is added only when label is non-null, and the event is named "assert", not the
 * "mpassert" that DebugFlags sends.
 */
fun reportAssert(action: String, label: String? = null) {
  logSevere("analyticsAssert(), action=$action")
  val fields: MutableMap<String, String> = HashMap()
  fields["action"] = action
  if (label != null) fields["label"] = label
  Analytics.instance.logEvent("assert", fields)
}

/**
 * A fresh Exception records where it was built, so the trace starts at this function, followed by
 * its caller.
 */
fun currentStackTrace(): String {
  return getStackTrace(Exception())
}

fun getStackTrace(t: Throwable): String {
  return stackTraceString(t, false)
}

fun stackTraceString(t: Throwable, recursive: Boolean): String {
  val sw = StringWriter()
  t.printStackTrace(PrintWriter(sw))
  var s = sw.toString()
  // With recursive set, each cause's trace follows after ", cause..." down the chain. For example,
  // A caused by B gives A's text, then the marker, then B's text.
  if (recursive && t.cause != null) s += ", cause...\n" + stackTraceString(t = t.cause!!, recursive = recursive)
  return s
}

fun logToOutputs(tag: String, text: String) {
  Log.d(tag, text)

  // Makes one breadcrumb per line, each prefixed with the tag: tag "Net" with text "a\nb" gives
  // "Net::a" and "Net::b".
  if (text.contains("\n")) {
    for (s in text.split("\n")) CrashReporting.instance.addBreadcrumb("$tag::$s")
  } else {
    CrashReporting.instance.addBreadcrumb("$tag::$text")
  }

  if (LogFlags.bufferEnabled) {
    // The whole buffer is dropped once it passes 1,000,000 characters. The check runs before
    // appending, so the buffer can exceed that limit by one entry.
    if (LogFlags.buffer.length > 1000000) LogFlags.buffer = ""
    val ts: Long = TimeUtils.currentTimeMs()
    // Each entry is formatTime(ts), a dot, the unpadded milliseconds, a space and the text without
    // its tag; a ts ending in 005 prints ".5".
    LogFlags.buffer += StringBuffer().append(TimeUtils.formatTime(ts) + ".").append(ts % 1000).append(" ").append(text).append("\n").toString()
  }
}

fun logInfo(text: String) {
  logToOutputs("YoPrint", text)
}

fun appendLog(text: String) {
  accumulatedLog += text
  logInfo(text)
}

fun logSevere(text: String) {
  // Unlike logToOutputs, the breadcrumb carries the bare text without a tag, and nothing reaches
  // the buffer.
  Log.e("YoPrint", " [SEVERE] $text")

  CrashReporting.instance.addBreadcrumb(text)
}

/**
 * The logging functions above, under the names that callers use as Log2.name().
 */
object Log2 {
  private const val TAG = "YoPrint"

  @JvmStatic fun info(text: String?) = app.core.logInfo(text.toString())
  @JvmStatic fun info(tag: String, text: String?) = app.core.logToOutputs(tag, text.toString())
  @JvmStatic fun log(text: String?) = app.core.logInfo(text.toString())
  @JvmStatic fun log(tag: String, text: String?) = app.core.logToOutputs(tag, text.toString())
  /**
   * Nothing is logged when enabled is false.
   */
  @JvmStatic fun log(enabled: Boolean, text: String?) {
    if (enabled) app.core.logInfo(text.toString())
  }
  @JvmStatic fun i(text: String?) = app.core.logInfo(text.toString())
  @JvmStatic fun i(tag: String, text: String?) = app.core.logToOutputs(tag, text.toString())
  @JvmStatic fun l(text: String?) = app.core.logInfo(text.toString())
  @JvmStatic fun print(text: String?) = app.core.logInfo(text.toString())
  @JvmStatic fun write(text: String?) = app.core.logInfo(text.toString())
  @JvmStatic fun logInfo(text: String?) = app.core.logInfo(text.toString())
  @JvmStatic fun appendLog(text: String) = app.core.appendLog(text)

  @JvmStatic fun logToOutputs(tag: String, text: String?) = app.core.logToOutputs(tag, text.toString())
  @JvmStatic fun tagged(tag: String, text: String?) = app.core.logToOutputs(tag, text.toString())
  @JvmStatic fun logTagged(tag: String, text: String?) = app.core.logToOutputs(tag, text.toString())
  @JvmStatic fun logWithTag(tag: String, text: String?) = app.core.logToOutputs(tag, text.toString())
  @JvmStatic fun infoTagged(tag: String, text: String?) = app.core.logToOutputs(tag, text.toString())
  @JvmStatic fun writeTagged(tag: String, text: String?) = app.core.logToOutputs(tag, text.toString())

  @JvmStatic fun debug(text: String?) = app.core.logDebug(TAG, text.toString())
  @JvmStatic fun debug(tag: String, text: String?) = app.core.logDebug(tag, text.toString())
  @JvmStatic fun d(text: String?) = app.core.logDebug(TAG, text.toString())
  @JvmStatic fun d(tag: String, text: String?) = app.core.logDebug(tag, text.toString())
  @JvmStatic fun logDebug(tag: String, text: String?) = app.core.logDebug(tag, text.toString())
  @JvmStatic fun v(tag: String, text: String?) = app.core.logVerbose(tag, text.toString())

  /**
   * Warnings go only to Android's log, with no breadcrumb or buffer entry.
   */
  @JvmStatic fun warn(text: String?) { Log.w(TAG, text.toString()) }
  @JvmStatic fun warning(text: String?) { Log.w(TAG, text.toString()) }
  @JvmStatic fun w(text: String?) { Log.w(TAG, text.toString()) }
  @JvmStatic fun w(tag: String, text: String?) { Log.w(tag, text.toString()) }

  /**
   * The one-argument error and e go to logSevere, which also leaves a breadcrumb. The tagged forms
   * go to logError, which writes only to Android's log.
   */
  @JvmStatic fun error(text: String?) = app.core.logSevere(text.toString())
  @JvmStatic fun error(tag: String, text: String?) = app.core.logError(tag, text.toString())
  @JvmStatic fun error(t: Throwable) = app.core.logException(t)
  @JvmStatic fun e(text: String?) = app.core.logSevere(text.toString())
  @JvmStatic fun e(tag: String, text: String?) = app.core.logError(tag, text.toString())
  @JvmStatic fun e(t: Throwable) = app.core.logException(t)
  @JvmStatic fun logSevere(text: String?) = app.core.logSevere(text.toString())
  @JvmStatic fun severe(text: String?) = app.core.logSevere(text.toString())
  /**
   * Text and label are joined with ", ", and a null label prints as "null".
   */
  @JvmStatic fun severe(text: String, label: String?) = app.core.logSevere("$text, $label")
  @JvmStatic fun logWith(text: String, label: String?) = app.core.logSevere("$text, $label")
  /**
   * Sends an analytics "assert" event, not only a log line.
   */
  @JvmStatic fun report(action: String) = app.core.reportAssert(action)

  @JvmStatic fun logException(t: Throwable) = app.core.logException(t)
  @JvmStatic fun exception(t: Throwable) = app.core.logException(t)
  @JvmStatic fun logThrowable(t: Throwable) = app.core.logException(t)
  @JvmStatic fun me(t: Throwable) = app.core.logException(t)

  @JvmStatic fun currentStackTrace(): String = app.core.currentStackTrace()
  @JvmStatic fun stackTrace(): String = app.core.currentStackTrace()
  @JvmStatic fun stackTrace(t: Throwable): String = app.core.getStackTrace(t)
  @JvmStatic fun getStackTrace(t: Throwable): String = app.core.getStackTrace(t)
  @JvmStatic fun stackTraceOf(t: Throwable): String = app.core.getStackTrace(t)
  @JvmStatic fun formatThrowable(t: Throwable): String = app.core.getStackTrace(t)
  @JvmStatic fun getStackTraceString(t: Throwable): String = app.core.getStackTrace(t)
  @JvmStatic fun formatStackTrace(t: Throwable): String = app.core.getStackTrace(t)
  /**
   * The only form here that can append the cause chain.
   */
  @JvmStatic fun formatStackTrace(t: Throwable, recursive: Boolean): String = app.core.stackTraceString(t, recursive)
}
