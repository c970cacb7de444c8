// Stand-in for the Firebase Crashlytics service, which can't be had here: written from the
// project's callers (app.startup.CrashlyticsLogger). It keeps the log lines and keys in memory
// and sends nothing anywhere.
package com.google.firebase.crashlytics

class FirebaseCrashlytics private constructor() {
    private val lines = ArrayList<String>()
    private val keys = LinkedHashMap<String, Any>()
    private val exceptions = ArrayList<Throwable>()

    @Synchronized
    fun log(message: String) {
        lines.add(message)
    }

    @Synchronized
    fun setCustomKey(key: String, value: String) {
        keys[key] = value
    }

    @Synchronized
    fun setCustomKey(key: String, value: Int) {
        keys[key] = value
    }

    @Synchronized
    fun setCustomKey(key: String, value: Long) {
        keys[key] = value
    }

    @Synchronized
    fun setCustomKey(key: String, value: Boolean) {
        keys[key] = value
    }

    @Synchronized
    fun setCustomKey(key: String, value: Float) {
        keys[key] = value
    }

    @Synchronized
    fun recordException(throwable: Throwable) {
        exceptions.add(throwable)
    }

    /** There is no service to send to: what was kept is dropped. */
    @Synchronized
    fun sendUnsentReports() {
        lines.clear()
        exceptions.clear()
    }

    companion object {
        private val shared by lazy { FirebaseCrashlytics() }

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = shared
    }
}
