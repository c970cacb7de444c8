/*
 * Lays out a TimeLineSeekBar 600 px wide in a plain activity with five hourly values, then checks
 * two paths. Setting the progress must put the matching value's label into the floating badge, and
 * clicking a time label on the line must move the seek bar to that index and report the end of
 * tracking through the progress listener. Idling the looper's clock after each change lets the
 * posted layout and badge updates run.
 */
package yo.radar.view

import android.app.Activity
import android.os.Looper
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.TextView
import model.LabeledToggle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import yo.app.R
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TimeLineSeekBarTest {
    @Test
    fun theFloatingLabelShowsTheProgressTimeAndTappingATimeLabelMovesTheSeekBarToThatTime() {
        // A laid-out timeline over the hours 10:00 to 14:00, with 12:00 selected.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val bar = TimeLineSeekBar(activity, null)
        activity.setContentView(bar, ViewGroup.LayoutParams(600, ViewGroup.LayoutParams.WRAP_CONTENT))
        bar.setState(TimeLineSeekBar.SeekBarState.LOADED)
        // A max of 4 matches the five values, indices 0 to 4.
        bar.setMax(4)
        // Value i gets the label "1i:00", is selected when i is 2, and has an offset of i hours
        // and a fraction of i/4; i = 4 gives "14:00", 14400000 ms and 1.0.
        bar.setValues((0..4).map { LabeledToggle("1$it:00", it == 2, it * 3600000L, it / 4f) })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

        // The label over the thumb shows the time of the progress.
        bar.setProgress(1)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val badges = bar.findViewById<ViewGroup>(R.id.my_badge_section)
        assertTrue(badges.isShown)
        // Progress 1 is the second value, so the badge reads "11:00".
        assertEquals("11:00", (badges.getChildAt(0) as TextView).text.toString())

        // A tap on the end time's label moves the seek bar there and ends the seek.
        var stopped = false
        // The listener is set after setProgress(1), so that change is not seen; stopped records
        // only the click below.
        bar.progressChangeListener = object : TimeLineSeekBar.ProgressListener {
            override fun onStartTracking(seekBar: SeekBar?) {}
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) { stopped = true }
        }
        val timeLine = bar.findViewById<ViewGroup>(R.id.time_line)
        // The end label is found by its text among the timeline's children; first throws if none
        // shows "14:00".
        val end = (0 until timeLine.childCount).map { timeLine.getChildAt(it) as TextView }.first { it.text == "14:00" }
        end.performClick()
        // The click moves the bar to index 4, the last value.
        assertEquals(4, bar.seekBarWithLabel.progress)
        assertTrue(stopped)
    }
}
