/*
 * Finishes once GeneralSettings.clientId holds an id. A non-empty stored id is kept. For the
 * Huawei store or an emulator, a random UUID is hashed with Md5Hasher. Otherwise the Firebase
 * installation id is fetched asynchronously and hashed, and a random id is used if that fetch
 * fails. Every path ends in done().
 */
package app.startup

import app.android.DeviceUtils
import app.image.Md5Hasher
import com.google.android.gms.tasks.Task
import com.google.firebase.installations.FirebaseInstallations
import java.util.UUID
import rs.lib.mp.task.Task2
import yo.lib.mp.model.Store
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralSettings

class ClientIdTask: rs.lib.mp.task.Task2() {

    override fun doStart() {
        if (GeneralSettings.clientId != "") {
            done()
            return
        }
        if (YoModel.store == Store.HUAWEI || DeviceUtils.isEmulator()) {
            applyClientId(createClientId())
            return
        }
        FirebaseInstallations.getInstance().getId().addOnCompleteListener { task ->
            onIdTaskComplete(this, task)
        }
    }

    private fun applyClientId(id: String) {
        GeneralSettings.clientId = id
        done()
    }

    private fun createClientId(): String {
        return Md5Hasher.instance.hash(UUID.randomUUID().toString())
    }

    companion object {
        private fun onIdTaskComplete(task: ClientIdTask, idTask: Task<String>) {
            // The Firebase listener can fire after this task has already finished, and in that
            // case nothing is stored.
            if (task.isFinished) {
                return
            }
            if (!idTask.isSuccessful) {
                task.applyClientId(task.createClientId())
                return
            }
            // A successful Firebase task with a null result throws instead of storing an id.
            val instanceId = idTask.result ?: error("Required value was null.")
            task.applyClientId(Md5Hasher.instance.hash(instanceId))
        }
    }
}
