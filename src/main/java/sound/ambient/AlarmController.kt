package sound.ambient

import alarms.AlarmRepository
import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import app.main.YoWindow
import f5.AndroidSoundManager
import wakelock.AlarmListFragment
import yo.activity.MainActivity
import yo.alarm.lib.AlarmService
import yo.alarm.lib.AlarmStateManager

/**
 * The host's alarm controller: made once at start-up and kept for the app's life as
 * Host.alarmController. When the main window is started by a ring (the alarm action), [ring]
 * plays the alarm's sound (the app's own sound is the landscape's birds, [AmbientSounds]; another
 * ringtone plays as it is, or the app's own sound when it cannot be played; the silent one plays
 * nothing), shows the ringing notification, and shows the main screen's snooze view once the
 * window's preload is done. Snooze puts the ring off by the snooze duration; Dismiss ends it,
 * releases the main activity's alarm wake lock and schedules the next ring.
 */
class AlarmController {
    private val handler = Handler(Looper.getMainLooper())
    private var ambientSounds: AmbientSounds? = null
    private var ringtonePlayer: PreviewPlayer? = null

    /** True from a ring until its Snooze or Dismiss. */
    var isRinging = false
        private set

    /**
     * Rings the alarm that started [activity], in [window]. An intent that has rung already (the
     * activity made again) does not ring again.
     */
    fun ring(activity: Activity, window: YoWindow) {
        val intent = activity.intent
        if (AlarmStateManager.ACTION_ALARM_TRIGGERED != intent.action || intent.getBooleanExtra(EXTRA_RUNG, false)) return
        intent.putExtra(EXTRA_RUNG, true)
        val context = activity.applicationContext
        val alarmId = intent.getLongExtra(AlarmStateManager.EXTRA_ALARM_ID, -1L)
        val alarm = AlarmStateManager.findAlarm(context, alarmId)
        AlarmStateManager.eventTracker?.invoke("alarm", "ring", if (alarm == null) "" else "${alarm.hour}:${alarm.minutes}")
        stopSound()
        isRinging = true
        startSound(context, alarm)
        AlarmService.showRinging(context, alarm)
        whenPreloaded(window) { showSnoozeView(activity, window, alarmId) }
    }

    /** Runs [action] on the window's GL thread once its preload is done (the screen then exists). */
    private fun whenPreloaded(window: YoWindow, action: () -> Unit) {
        if (window.isDisposed) return
        if (window.isPreloaded) {
            window.glThreadController.post(action)
            return
        }
        handler.postDelayed({ whenPreloaded(window, action) }, 100)
    }

    /** On the GL thread: shows the snooze view and hears the user's choice. */
    private fun showSnoozeView(activity: Activity, window: YoWindow, alarmId: Long) {
        val snoozeView = window.glView.screen.alarmPromptController
        var listener: ((Any?) -> Unit)? = null
        listener = listener@{ _: Any? ->
            val action = snoozeView.selectedAction
            if (action == -1) return@listener
            snoozeView.visibilityChanged.unlisten(listener!!)
            handler.post { onAction(activity, alarmId, action) }
        }
        snoozeView.visibilityChanged.listen(listener)
        snoozeView.show()
    }

    /** On the main thread: 1 is Snooze, 2 is Dismiss. */
    private fun onAction(activity: Activity, alarmId: Long, action: Int) {
        val context = activity.applicationContext
        stopSound()
        isRinging = false
        AlarmService.hideRinging(context)
        if (action == 1) {
            AlarmStateManager.snooze(context, alarmId)
        } else {
            AlarmStateManager.dismiss(context, alarmId)
            (activity as? MainActivity)?.releaseAlarmWakeLock()
        }
    }

    private fun startSound(context: Context, alarm: AlarmRepository?) {
        val ringtone = alarm?.ringtone?.let { Uri.parse(it) } ?: AlarmListFragment.CONTENT_URI
        if (ringtone == AlarmRepository.SILENT_URI) return
        if (ringtone == AlarmListFragment.CONTENT_URI) {
            val sounds = AmbientSounds(AndroidSoundManager(context, "sound"))
            ambientSounds = sounds
            sounds.start()
            return
        }
        val player = PreviewPlayer(context)
        ringtonePlayer = player
        // A ringtone that cannot be played, such as a deleted file, falls back to the app's own sound.
        if (!player.play(ringtone)) startSound(context, null)
    }

    private fun stopSound() {
        ambientSounds?.stop()
        ambientSounds = null
        ringtonePlayer?.release()
        ringtonePlayer = null
    }

    companion object {
        /** Marks an alarm intent that has rung. */
        private const val EXTRA_RUNG = "alarm_rung"
    }
}
