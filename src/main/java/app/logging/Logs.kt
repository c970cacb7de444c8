package app.logging

import android.util.Log
import app.core.LogFlags

/** The app's in-memory log (LogFlags' buffer), as screens that hand data out see it. */
object Logs {
    /** Writes what the buffer holds to the system log and empties it. */
    fun flushLogs() {
        val text = LogFlags.buffer
        if (text.isEmpty()) return
        LogFlags.buffer = ""
        Log.i("yowindow", text)
    }
}
