package wakelock

import v4.Logger

/**
 * The alarm clock screens' log: messages formatted printf-style ("%d") under one tag.
 */
object ThemeFlags {
    private const val TAG = "AlarmClock"

    @JvmStatic
    fun log(message: String, vararg args: Any?) {
        Logger.log(TAG, message, *args)
    }
}
