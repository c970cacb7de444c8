package errors

import android.app.ForegroundServiceStartNotAllowedException
import android.os.Build

/**
 * Sorts the errors a foreground service start can throw.
 */
object ServiceStartErrors {
    /**
     * True when the start was refused only because the app was in the background (API 31+): such
     * a start may succeed when tried again later, from an alarm.
     */
    @JvmStatic
    fun isRetryable(e: IllegalStateException): Boolean {
        return Build.VERSION.SDK_INT >= 31 && e is ForegroundServiceStartNotAllowedException
    }
}
