package yo.activity

import android.app.AlarmManager
import android.app.KeyguardManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import app.alarm.AlarmSnoozeView
import app.debug.MainFragment
import app.startup.Host
import app.ui4.UiButton
import java.time.Duration
import java.util.Calendar
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlarmManager
import sound.ambient.AlarmStorage
import yo.alarm.lib.AlarmStateManager

/** The main window started by an alarm's ring: the ring's set-up and the snooze view's buttons. */
abstract class AlarmRingBase {
    protected val context = ApplicationProvider.getApplicationContext<Context>()
    protected val alarmManager: ShadowAlarmManager
        get() = shadowOf(context.getSystemService(Context.ALARM_SERVICE) as AlarmManager)

    private fun idleUntil(seconds: Int, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + seconds * 1000L
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            Thread.sleep(5)
        }
    }

    /** Runs [read] on the main window's GL thread and waits for its answer. */
    private fun <T> onGlThread(main: MainFragment, read: () -> T): T? {
        var result: T? = null
        val done = CountDownLatch(1)
        main.mainWindow.glThreadController.post {
            try {
                result = read()
            } finally {
                done.countDown()
            }
        }
        done.await(30, TimeUnit.SECONDS)
        return result
    }

    /** Starts the main window with the scheduled ring's intent and waits for its snooze view to show. */
    protected fun ring(): Pair<ActivityController<MainActivity>, AlarmSnoozeView> {
        val intent: Intent = shadowOf(alarmManager.peekNextScheduledAlarm()!!.operation).savedIntent
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        idleUntil(30) { Host.isHostLoaded() }
        var view: AlarmSnoozeView? = null
        idleUntil(120) {
            val main = controller.get().currentFragment as? MainFragment
            val win = main?.let { runCatching { it.mainWindow }.getOrNull() }
            win != null && win.isPreloaded && onGlThread(main) {
                win.glView.screen.alarmPromptController.let { if (it.isVisible()) view = it }
                view != null
            } == true
        }
        assertTrue("the snooze view shows", view != null)
        return Pair(controller, view!!)
    }

    /** Taps the snooze view's button number [index] (0 Snooze, 1 Dismiss) on the stage, once the view has faded in. */
    protected fun press(controller: ActivityController<MainActivity>, view: AlarmSnoozeView, index: Int) {
        val main = controller.get().currentFragment as MainFragment
        idleUntil(10) { onGlThread(main) { view.getView().alpha == 1f } == true }
        val (x, y) = onGlThread(main) { centre(all(view.getView()).filterIsInstance<UiButton>()[index]) }!!
        tap(main.mainWindow, x, y)
        idleUntil(5) { false }
    }

    /**
     * Stores an alarm of every day at this minute, which is ringing now, on a locked phone, and
     * returns its next ring time: tomorrow's, or later today in the hour the clock goes back over.
     */
    protected fun storeRingingAlarm(): Long {
        val now = Calendar.getInstance()
        val values = ContentValues()
        values.put("hour", now.get(Calendar.HOUR_OF_DAY))
        values.put("minutes", now.get(Calendar.MINUTE))
        values.put("daysofweek", 0x7f)
        values.put("enabled", 1)
        values.put("vibrate", 0)
        values.put("label", "")
        values.put("ringtone", "content://yo.app.deskclock.provider/ringtones")
        values.put("delete_after_use", 0)
        AlarmStorage.insert(values)
        // The main window asks to dismiss the keyguard.
        shadowOf(context.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        now.set(Calendar.SECOND, 0)
        now.set(Calendar.MILLISECOND, 0)
        if (now.timeInMillis <= System.currentTimeMillis()) now.add(Calendar.DAY_OF_YEAR, 1)
        return now.timeInMillis
    }
}

@RunWith(RobolectricTestRunner::class)
class AlarmRingTest : AlarmRingBase() {

    @Test
    fun aRingBringsUpTheSnoozeViewWhoseSnoozeRingsAgainAfterTheSnoozeDuration() {
        storeRingingAlarm()
        val (activity, snoozeView) = ring()
        val snoozedAt = System.currentTimeMillis()
        press(activity, snoozeView, 0)
        // The snooze duration from the press, which came between snoozedAt and now.
        val snooze = alarmManager.peekNextScheduledAlarm()!!.triggerAtTime - snoozedAt
        assertTrue("snoozed for $snooze ms", snooze - AlarmStateManager.SNOOZE_DURATION * 60_000L in 0..System.currentTimeMillis() - snoozedAt)
    }
}
