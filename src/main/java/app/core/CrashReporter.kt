package app.core

/**
 * A crash reporting service; app.telemetry.CrashReporting forwards to the one installed.
 */
interface CrashReporter {
    fun log(message: String)

    fun setStringKey(key: String, value: String?)

    fun setIntKey(key: String, value: Int)

    fun setLongKey(key: String, value: Long)

    fun setBooleanKey(key: String, value: Boolean)

    fun setBoolKey(key: String, value: Boolean) {
        setBooleanKey(key, value)
    }

    fun setFloatKey(key: String, value: Float)

    fun recordException(throwable: Throwable)

    fun sendUnsentReports()

    /**
     * Writes the keys set so far to the reporter's own log; a reporter that keeps none does nothing.
     */
    fun logCustomKeys() {
    }
}
