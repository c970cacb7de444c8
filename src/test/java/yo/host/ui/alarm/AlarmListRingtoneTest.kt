package yo.host.ui.alarm

import alarms.AlarmRepository
import android.app.Activity
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.Button
import android.widget.ListView
import app.startup.Host
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import wakelock.AlarmListFragment
import yo.activity.idleUntil
import yo.app.R

/** The sound picked for an alarm while the alarm clock screen was rebuilt (a turn of the phone). */
@RunWith(RobolectricTestRunner::class)
class AlarmListRingtoneTest {

    @Test
    @Suppress("DEPRECATION")
    fun aSoundPickedWhileTheScreenWasRebuiltIsStoredForItsAlarm() {
        val controller = Robolectric.buildActivity(AlarmListActivity::class.java).setup()
        idleUntil { Host.isHostLoaded() }
        shadowOf(Looper.getMainLooper()).idle()
        val fragment = { controller.get().supportFragmentManager.findFragmentById(R.id.content) as AlarmListFragment }

        // An alarm is added, and its Sound button opens the ringtone picker.
        fragment().requireView().findViewById<Button>(R.id.fab).performClick()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val list = fragment().requireView().findViewById<ListView>(R.id.alarms_list)
        list.adapter.getView(0, null, list).findViewById<Button>(R.id.choose_ringtone).performClick()

        // The screen is rebuilt while the picker is open; the picked sound then comes back to it.
        controller.recreate()
        shadowOf(Looper.getMainLooper()).idle()
        val picked = Uri.parse("content://media/internal/audio/media/7")
        fragment().onActivityResult(1, Activity.RESULT_OK, Intent().putExtra("android.intent.extra.ringtone.PICKED_URI", picked))

        val alarms = AlarmRepository.queryAlarms(controller.get().contentResolver, null, null, null)
        assertEquals(1, alarms.size)
        assertEquals(picked.toString(), alarms[0].ringtone)
    }
}
