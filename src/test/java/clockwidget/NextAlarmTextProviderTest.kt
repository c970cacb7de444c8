/*
 * Checks that the clock widget's next-alarm text is null when no alarm is stored. Once alarms are
 * stored through AlarmStorage, the text names the time of the enabled alarm and not an earlier
 * disabled one.
 */
package clockwidget

import android.content.ContentValues
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sound.ambient.AlarmStorage

@RunWith(RobolectricTestRunner::class)
class NextAlarmTextProviderTest {

    /**
     * Stores one alarm row by column name with the given time and enabled flag. The days, ringtone
     * and remaining columns hold fixed values.
     */
    private fun insert(hour: Int, minutes: Int, enabled: Boolean) {
        val values = ContentValues()
        values.put("hour", hour)
        values.put("minutes", minutes)
        values.put("daysofweek", 0x7f)
        values.put("enabled", if (enabled) 1 else 0)
        values.put("vibrate", 0)
        values.put("label", "")
        values.put("ringtone", "content://yo.app.deskclock.provider/ringtones")
        values.put("delete_after_use", 0)
        AlarmStorage.insert(values)
    }

    @Test
    fun theClockWidgetsAlarmLineNamesTheNextEnabledAlarm() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        assertNull(NextAlarmTextProvider.getNextAlarmText(context))
        // A switched-off alarm a minute ahead of the one that is on does not count.
        insert(7, 29, false)
        insert(7, 30, true)
        val text = NextAlarmTextProvider.getNextAlarmText(context)!!
        // Only a substring is checked, so the words around the time may take any form.
        assertEquals(true, text.contains("7:30"))
    }
}
