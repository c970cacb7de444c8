/*
 * Starts AlarmListActivity from the context that ActivityProvider holds.
 */
package yo.wallpaper.view

import android.content.Intent
import app.core.ActivityProvider
import yo.host.ui.alarm.AlarmListActivity

object AlarmListStarter : () -> Unit {

    override fun invoke() {
        val activityProvider = ActivityProvider

        val activity = activityProvider.context

        val intent = Intent(activity, AlarmListActivity::class.java)
        // FLAG_ACTIVITY_NEW_TASK lets the start succeed when that context is not itself an
        // activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        activityProvider.context.startActivity(intent)
    }
}
