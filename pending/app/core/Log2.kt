package app.core

import app.telemetry.Analytics
import app.telemetry.CrashReporting
import android.util.Log
import java.io.PrintWriter
import java.io.StringWriter
import app.time.TimeUtils

// Logging functions.

var accumulatedLog: String = ""
  private set

/**
 * Dropped entirely unless verboseLogging is on.
 */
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

fun reportAssert(action: String, label: String? = null) {
  logSevere("analyticsAssert(), action=$action")
  val fields: MutableMap<String, String> = HashMap()
  fields["action"] = action
  if (label != null) fields["label"] = label
  Analytics.instance.logEvent("assert", fields)
}

/**
 * The Exception is only created for its trace of this call site, never thrown.
 */
fun currentStackTrace(): String {
  return getStackTrace(Exception())
}

fun getStackTrace(t: Throwable): String {
  return stackTraceString(t, false)
}

/**
 * With recursive set, each cause's trace is appended after ", cause...".
 */
fun stackTraceString(t: Throwable, recursive: Boolean): String {
  val sw = StringWriter()
  t.printStackTrace(PrintWriter(sw))
  var s = sw.toString()
  if (recursive && t.cause != null) s += ", cause...\n" + stackTraceString(t = t.cause!!, recursive = recursive)
  return s
}

/**
 * Writes to logcat, adds one crash breadcrumb per line, and appends to the buffer when enabled.
 */
fun logToOutputs(tag: String, text: String) {
  Log.d(tag, text)

  if (text.contains("\n")) {
    for (s in text.split("\n")) CrashReporting.instance.addBreadcrumb("$tag::$s")
  } else {
    CrashReporting.instance.addBreadcrumb("$tag::$text")
  }

  if (LogFlags.bufferEnabled) {
    // The whole buffer is cleared once past 1,000,000 characters, bounding its memory.
    if (LogFlags.buffer.length > 1000000) LogFlags.buffer = ""
    val ts: Long = TimeUtils.currentTimeMs()
    // Milliseconds are appended unpadded, so ts % 1000 of 7 gives ".7".
    LogFlags.buffer += StringBuffer().append(TimeUtils.formatTime(ts) + ".").append(ts % 1000).append(" ").append(text).append("\n").toString()
  }
}

fun logInfo(text: String) {
  logToOutputs("YoPrint", text)
}

/**
 * Text also stays in accumulatedLog, which is never trimmed here.
 */
fun appendLog(text: String) {
  accumulatedLog += text
  logInfo(text)
}

/**
 * Goes only to logcat and breadcrumbs, never to the buffer.
 */
fun logSevere(text: String) {
  Log.e("YoPrint", " [SEVERE] $text")

  CrashReporting.instance.addBreadcrumb(text)
}
