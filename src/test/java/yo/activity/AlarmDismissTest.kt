/*
 * Rings a stored daily alarm through AlarmRingBase and presses Dismiss. It then checks that the
 * next alarm is set for the time storeRingingAlarm returned, that the wake lock is released and
 * that the alarm stays enabled.
 */
package yo.activity

import alarms.AlarmRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AlarmDismissTest : AlarmRingBase() {

    @Test
    fun dismissEndsTheRingReleasesTheWakeLockAndSchedulesTheNextDaysRing() {
        val tomorrow = storeRingingAlarm()
        val (activity, snoozeView) = ring()
        assertTrue(activity.get().isWakeLockHeld)
        // Button 1 of the snooze view is Dismiss.
        press(activity, snoozeView, 1)
        assertEquals(tomorrow, alarmManager.peekNextScheduledAlarm()!!.triggerAtTime)
        assertFalse(activity.get().isWakeLockHeld)
        // Dismissing does not switch off the daily alarm, so the single stored alarm is still
        // enabled.
        assertTrue(AlarmRepository.queryAlarms(context.contentResolver, null, null, null).single().enabled)
    }
}
