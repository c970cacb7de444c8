package app.migration

import app.core.Log2
import landscape.migration.MoveLandscapesToPermittedStorageTask

/**
 * Starts the background move of authored and legacy landscapes into the permitted (scoped)
 * storage, when there is something to move and the storage allows it.
 */
class MigrationStarter {
    fun start() {
        if (!MoveLandscapesToPermittedStorageTask.canRun()) {
            Log2.info("MigrationStarter: nothing to move")
            return
        }
        MoveLandscapesToPermittedStorageTask().start()
    }
}
