/*
 * Forwards logs, non-fatal exceptions and custom keys to one installed CrashReporter, and keeps
 * its own copy of the keys for the app log. Every call uses safe calls, so nothing reaches a
 * reporter before setCrashReporter or setReporter runs. Key setters update the local map on the
 * main thread and send the value to the reporter at once. recordException then prints that map and
 * the exception's stack trace through Log2. The many other names near the end all route to these
 * same few methods.
 */
package app.telemetry

import app.core.Clock
import app.core.CrashReporter
import app.core.Log2
import android.util.Log

/**
 * Access point to the crash reporting service.
 */
abstract class CrashReporting {
    companion object {
        /**
         * Mirror of the custom keys. It is read and written only inside blocks posted to the main
         * thread, which keeps this plain HashMap on one thread.
         */
        private val customKeys = HashMap<String, String?>()
        private var crashReporter: CrashReporter? = null

        fun setCrashReporter(crashlytics: CrashReporter) {
            this.crashReporter = crashlytics
        }

        /**
         * For callers that write CrashReporting.instance.addBreadcrumb(...).
         */
        @JvmField
        val instance: Companion = this

        @JvmStatic
        fun log(s: String) {
            crashReporter?.log(s)
        }

        /**
         * A breadcrumb is a line in the reporter's log, sent with the next crash report.
         */
        fun addBreadcrumb(s: String) {
            log(s)
        }

        @JvmStatic
        fun logMessage(text: String) {
            // The text is wrapped in an IllegalStateException so it is recorded like any other
            // exception, with a stack trace taken at this point.
            recordException(IllegalStateException(text))
        }

        @JvmStatic
        fun recordException(e: Throwable) {
            crashReporter?.recordException(e)

            // The key dump is queued, while the exception line below is logged at once, so the
            // keys can appear after that line in the log.
            Clock.getMainThread().post { for ((key, value) in customKeys) Log2.log("$key=$value") }
            Log2.log("[MpCrashlytics.Exception] " + e.message + "\n" + e.stackTraceToString())
        }

        fun logCustomKeys() {
            // Posted to the main thread, so with no reporter installed it ends as a no-op there.
            Clock.getMainThread().post { crashReporter?.logCustomKeys() }
        }

        @JvmStatic
        fun setBoolKey(key: String, v: Boolean) {
            // Stored as text, for example true becomes "true", so the dump shows every key type in
            // the same form.
            Clock.getMainThread().post { customKeys[key] = v.toString() }
            crashReporter?.setBoolKey(key, v)
        }

        fun setFloatKey(key: String, f: Float) {
            Clock.getMainThread().post { customKeys[key] = f.toString() }
            crashReporter?.setFloatKey(key, f)
        }

        @JvmStatic
        fun setIntKey(key: String, v: Int) {
            Clock.getMainThread().post { customKeys[key] = v.toString() }
            crashReporter?.setIntKey(key, v)
        }

        @JvmStatic
        fun setLongKey(key: String, v: Long) {
            Clock.getMainThread().post { customKeys[key] = v.toString() }
            crashReporter?.setLongKey(key, v)
        }

        @JvmStatic
        fun setStringKey(key: String, v: String?) {
            Clock.getMainThread().post { customKeys[key] = v }
            // A null value is kept in the map and dumps as "key=null".
            crashReporter?.setStringKey(key, v)
        }

        // The names below are the other forms in which callers report a non-fatal error, set a
        // key or install the reporter.

        @JvmField
        val INSTANCE: Companion = this

        /** For callers that write CrashReporting.ErrorReporter.setStringKey(...). */
        @JvmStatic
        val ErrorReporter: Companion
            get() = this

        /**
         * Same as setCrashReporter, and a later call replaces the earlier reporter.
         */
        @JvmStatic
        fun setReporter(reporter: CrashReporter) {
            setCrashReporter(reporter)
        }

        /**
         * report, reportException, reportError, logException, nonFatal, log(Throwable) and
         * logError(Throwable) all pass straight to recordException.
         */
        @JvmStatic
        fun report(e: Throwable) {
            recordException(e)
        }

        @JvmStatic
        fun reportException(e: Throwable) {
            recordException(e)
        }

        @JvmStatic
        fun reportError(e: Throwable) {
            recordException(e)
        }

        @JvmStatic
        fun logException(e: Throwable) {
            recordException(e)
        }

        @JvmStatic
        fun nonFatal(e: Throwable) {
            recordException(e)
        }

        @JvmStatic
        fun log(e: Throwable) {
            recordException(e)
        }

        /**
         * Like reportMessage below, this goes through logMessage, so the text is reported as an
         * exception.
         */
        @JvmStatic
        fun logError(text: String) {
            logMessage(text)
        }

        @JvmStatic
        fun logError(e: Throwable) {
            recordException(e)
        }

        @JvmStatic
        fun reportMessage(text: String) {
            logMessage(text)
        }

        /**
         * setKey, setValue, putValue and setExtra are plain aliases of setStringKey.
         */
        @JvmStatic
        fun setKey(key: String, v: String?) {
            setStringKey(key, v)
        }

        @JvmStatic
        fun setValue(key: String, v: String?) {
            setStringKey(key, v)
        }

        @JvmStatic
        fun putValue(key: String, v: String?) {
            setStringKey(key, v)
        }

        @JvmStatic
        fun setExtra(key: String, v: String?) {
            setStringKey(key, v)
        }

        /** Sets the key and writes "key=value" to logcat. */
        @JvmStatic
        fun logKey(key: String, v: String?) {
            // Writes straight to Android logcat with the tag below, in addition to updating the
            // reporter and the key map.
            Log.i(TAG, "$key=$v")
            setStringKey(key, v)
        }

        private const val TAG = "CrashReporting"
    }
}
