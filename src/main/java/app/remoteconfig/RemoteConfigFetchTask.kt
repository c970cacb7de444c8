/*
 * Task2 that fetches Remote Config values, passing cacheExpiration as the minimum fetch interval
 * in seconds, and finishes with done on success or errorFinish on failure. doStart only registers
 * a completion listener, so the task keeps running until Firebase reports back.
 */
package app.remoteconfig

import v4.Logger
import com.google.android.gms.tasks.Task
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import app.telemetry.CrashReporting
import rs.lib.mp.RsError
import rs.lib.mp.task.Task2

class RemoteConfigFetchTask(private val cacheExpiration: Long) : Task2() {

    private fun onFetchComplete(task: Task<Void?>) {
        if (!task.isSuccessful) {
            Logger.logError("Remote config download failed")
            errorFinish(RsError("error", "Error"))
            return
        }
        done()
    }

    override fun doStart() {
        val remoteConfig = FirebaseRemoteConfig.getInstance()
        try {
            val task = remoteConfig.fetch(cacheExpiration)
            task.addOnCompleteListener { task: Task<Void?> -> onFetchComplete(task) }
        } catch (e: NoSuchMethodError) {
            CrashReporting.instance.recordException(e)
            errorFinish(RsError("error", "Error"))
        }
    }
}
