package sound.ambient

import alarms.AlarmRepository
import android.content.ContentValues
import android.net.Uri
import app.core.Log2
import v4.AppContext

/**
 * Writes alarms into the alarm clock's alarms table (AlarmRepository.CONTENT_URI), whose columns
 * the alarm list fills: hour, minutes, daysofweek, enabled, vibrate, label, ringtone,
 * delete_after_use.
 */
object AlarmStorage {
    /** The new alarm's uri, or null when the alarm clock's provider can't be reached. */
    @JvmStatic
    fun insert(values: ContentValues): Uri? {
        val resolver = AppContext.getInstance().getContext().contentResolver
        return try {
            resolver.insert(AlarmRepository.CONTENT_URI, values)
        } catch (e: Exception) {
            Log2.w("AlarmStorage", "insert failed: " + e.message)
            null
        }
    }
}
