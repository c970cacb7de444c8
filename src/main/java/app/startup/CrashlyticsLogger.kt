/*
 * Forwards each CrashReporter call to the FirebaseCrashlytics singleton, fetched anew on every
 * call, so log lines, custom keys and recorded exceptions go into Crashlytics reports.
 */
package app.startup

import app.core.CrashReporter
import com.google.firebase.crashlytics.FirebaseCrashlytics

class CrashlyticsLogger : CrashReporter {
    override fun log(message: String) {
        FirebaseCrashlytics.getInstance().log(message)
    }

    override fun setStringKey(key: String, value: String?) {
        // Crashlytics string keys take non-null values, so a null value is stored as the literal
        // text "null".
        FirebaseCrashlytics.getInstance().setCustomKey(key, value ?: "null")
    }

    override fun setIntKey(key: String, value: Int) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value)
    }

    override fun setLongKey(key: String, value: Long) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value)
    }

    override fun setBooleanKey(key: String, value: Boolean) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value)
    }

    override fun setFloatKey(key: String, value: Float) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value)
    }

    override fun recordException(throwable: Throwable) {
        FirebaseCrashlytics.getInstance().recordException(throwable)
    }

    override fun sendUnsentReports() {
        // Asks Crashlytics to upload reports it has already collected.
        FirebaseCrashlytics.getInstance().sendUnsentReports();
    }
}
