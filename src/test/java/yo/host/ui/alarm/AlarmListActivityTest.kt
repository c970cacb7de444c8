package yo.host.ui.alarm

import alarms.AlarmRepository
import android.app.AlarmManager
import android.app.TimePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Looper
import android.view.ViewGroup
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import app.startup.Host
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import wakelock.AlarmListFragment
import yo.activity.MainActivity
import yo.activity.idleUntil
import yo.alarm.lib.AlarmStateManager
import yo.alarm.lib.widget.TextTime
import yo.app.R

@RunWith(RobolectricTestRunner::class)
class AlarmListActivityTest {

    private fun open(): AlarmListActivity {
        val activity = Robolectric.buildActivity(AlarmListActivity::class.java).setup().get()
        // The host's start loads on worker threads as well as the main looper.
        idleUntil { Host.isHostLoaded() }
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    @Test
    fun theAlarmClockScreenShowsItsListUnderItsToolbarAndAnAlarmAddedThereIsStoredListedAndScheduled() {
        val activity = open()

        assertEquals("YoWindow Alarm Clock", activity.findViewById<Toolbar>(R.id.toolbar).title)
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.content)
        assertTrue(fragment is AlarmListFragment)
        val subtitle = (fragment!!.requireView() as ViewGroup).getChildAt(0) as TextView
        assertEquals("Wake up to the sounds of YoWindow", subtitle.text.toString())

        // An alarm added there two minutes ahead (the next whole minute may pass while the test runs) is stored, listed and scheduled to bring up the main window.
        val view = fragment.requireView()
        val ring = Calendar.getInstance()
        ring.add(Calendar.MINUTE, 2)
        ring.set(Calendar.SECOND, 0)
        ring.set(Calendar.MILLISECOND, 0)

        view.findViewById<Button>(R.id.fab).performClick()
        val picker = ShadowDialog.getLatestDialog() as TimePickerDialog
        picker.updateTime(ring.get(Calendar.HOUR_OF_DAY), ring.get(Calendar.MINUTE))
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        val alarms = AlarmRepository.queryAlarms(activity.contentResolver, null, null, null)
        assertEquals(1, alarms.size)
        assertTrue(alarms[0].enabled)
        val list = view.findViewById<ListView>(R.id.alarms_list)
        assertEquals(1, list.adapter.count)
        val row = list.adapter.getView(0, null, list)
        assertTrue(row.findViewById<TextTime>(R.id.alarm_time).text.contains(String.format(":%tM", ring)))

        val alarmManager = shadowOf(activity.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        val scheduled = alarmManager.peekNextScheduledAlarm()!!
        assertEquals(ring.timeInMillis, scheduled.triggerAtTime)
        val intent = shadowOf(scheduled.operation).savedIntent
        assertEquals(AlarmStateManager.ACTION_ALARM_TRIGGERED, intent.action)
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        assertEquals(alarms[0].id, intent.getLongExtra(AlarmStateManager.EXTRA_ALARM_ID, -1))
    }
}
