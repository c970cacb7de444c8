package yo.host.ui.alarm

import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import app.startup.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import wakelock.AlarmListFragment
import yo.app.R

@RunWith(RobolectricTestRunner::class)
class AlarmListActivityTest {

    @Test
    fun theAlarmClockScreenShowsItsListUnderItsToolbar() {
        val activity = Robolectric.buildActivity(AlarmListActivity::class.java).setup().get()
        // The host's start loads on worker threads as well as the main looper.
        for (i in 0 until 200) {
            if (Host.isHostLoaded()) break
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals("YoWindow Alarm Clock", activity.findViewById<Toolbar>(R.id.toolbar).title)
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.content)
        assertTrue(fragment is AlarmListFragment)
        val subtitle = (fragment!!.requireView() as ViewGroup).getChildAt(0) as TextView
        assertEquals("Wake up to the sounds of YoWindow", subtitle.text.toString())
    }
}
