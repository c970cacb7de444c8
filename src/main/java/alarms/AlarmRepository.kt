package alarms

import android.content.ContentResolver
import android.content.ContentUris
import android.database.Cursor
import android.net.Uri
import java.util.Calendar

/**
 * One alarm of the clock provider's alarms table (columns hour, minutes, daysofweek, enabled,
 * ringtone, delete_after_use, as the alarm list writes them), and the queries that read the table.
 * [alarmTime] is the next time the alarm rings; a disabled alarm does not ring.
 */
class AlarmRepository(
    val id: Long,
    val hour: Int,
    val minutes: Int,
    val daysOfWeek: Int,
    val enabled: Boolean = true,
    val ringtone: String? = null,
    val deleteAfterUse: Boolean = false
) {
    /** This alarm's row in the provider. */
    val uri: Uri
        get() = ContentUris.withAppendedId(CONTENT_URI, id)

    /**
     * The next time after now at [hour]:[minutes]. With repeat days set (bit 0 is Monday, bit 6
     * Sunday), the first such day; with none, today or else tomorrow.
     */
    val alarmTime: Calendar
        get() {
            val time = Calendar.getInstance()
            val now = time.timeInMillis
            time.set(Calendar.HOUR_OF_DAY, hour)
            time.set(Calendar.MINUTE, minutes)
            time.set(Calendar.SECOND, 0)
            time.set(Calendar.MILLISECOND, 0)
            if (time.timeInMillis <= now) time.add(Calendar.DAY_OF_YEAR, 1)
            if (daysOfWeek and 0x7f != 0) {
                while (daysOfWeek and (1 shl ((time.get(Calendar.DAY_OF_WEEK) + 5) % 7)) == 0) {
                    time.add(Calendar.DAY_OF_YEAR, 1)
                }
            }
            return time
        }

    companion object {
        private const val AUTHORITY = "yo.app.deskclock.provider"

        @JvmField
        val CONTENT_URI: Uri = Uri.parse("content://$AUTHORITY/alarms")

        /** The ringtone of an alarm that rings silently. */
        @JvmField
        val SILENT_URI: Uri = Uri.EMPTY

        private val COLUMNS = arrayOf("_id", "hour", "minutes", "daysofweek", "enabled", "ringtone", "delete_after_use")

        private fun fromCursor(c: Cursor): AlarmRepository =
            AlarmRepository(c.getLong(0), c.getInt(1), c.getInt(2), c.getInt(3), c.getInt(4) != 0, c.getString(5), c.getInt(6) != 0)

        /** The alarms that match; none when the provider can't be reached. */
        @JvmStatic
        fun queryAlarms(
            resolver: ContentResolver,
            selection: String?,
            selectionArgs: Array<String?>?,
            sortOrder: String?
        ): List<AlarmRepository> = query(resolver, selection, selectionArgs, sortOrder) ?: ArrayList()

        /** The alarms that match, or null when the provider can't be reached. */
        @JvmStatic
        fun query(
            resolver: ContentResolver,
            selection: String?,
            selectionArgs: Array<String?>?,
            sortOrder: String? = null
        ): List<AlarmRepository>? {
            val cursor = resolver.query(CONTENT_URI, COLUMNS, selection, selectionArgs, sortOrder) ?: return null
            val alarms = ArrayList<AlarmRepository>()
            cursor.use {
                while (it.moveToNext()) alarms.add(fromCursor(it))
            }
            return alarms
        }
    }
}
