/*
 * Task that loads Firebase Remote Config in-app defaults from the given resource ID and reports a
 * failed load to crash reporting.
 */
package app.remoteconfig

import app.core.Clock
import com.google.android.gms.tasks.Task
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import app.telemetry.CrashReporting
import rs.lib.mp.task.CoroutineTask

class RemoteConfigDefaultsTask(private val defaultsResId: Int) : CoroutineTask(Clock.getDefault()) {
    override fun doRun() {
        val remoteConfig = FirebaseRemoteConfig.getInstance()
        val task = remoteConfig.setDefaultsAsync(defaultsResId)
        // doRun returns once the listener is registered, so the result arrives later; only a
        // failure is recorded and success does nothing.
        task.addOnCompleteListener { task: Task<Void?> -> onDefaultsSet(task) }
    }

    companion object {
        private fun onDefaultsSet(task: Task<Void?>) {
            if (!task.isSuccessful) {
                CrashReporting.instance.recordException(IllegalStateException("Remote config fetch failed"))
            }
        }
    }
}
