/*
 * Opens the alarm list screen from the host's context; FLAG_ACTIVITY_CLEAR_TOP clears activities
 * above an existing instance.
 */
package app.quasarel

import android.content.Intent
import yo.host.ui.alarm.AlarmListActivity

class AlarmListLauncher(private val host: QuasaRelBase) : () -> Unit {
    override fun invoke() {
        val intent = Intent(host.context, AlarmListActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        host.context.startActivity(intent)
    }
}
