/*
 * Checks that a location removed from LocationInfoCollection while the repository's first write
 * transaction is running does not end up in the database. The other demo locations are still
 * written.
 */
package yo.lib.mp.model.location

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import yo.activity.idleUntil
import yo.activity.setUpMainThread
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.database.MpOptionsDatabaseAccess

@Config(application = android.app.Application::class)
@RunWith(RobolectricTestRunner::class)
class LocationRepositoryTest {
    @Test
    fun aLocationRemovedWhileTheFirstWriteRunsIsDeleted() {
        setUpMainThread()
        val manager = YoModel.locationManager
        manager.loadTask!!.start()
        idleUntil { manager.loadTask == null }
        val repository = manager.repository
        // London is removed while the first launch's demo locations are being written.
        repository.writeTransactionTask.onStartSignal.listenOnce { LocationInfoCollection.remove(LocationInfoCollection["2643743"]) }
        // Starting the manager is what launches the first write.
        manager.start()
        // The database is only read after the transaction reports finished.
        idleUntil { repository.writeTransactionTask.isFinished }
        val stored = MpOptionsDatabaseAccess.db.landscapeQueries.selectAllLocations().executeAsList().map { it.locationId }.toSet()
        assertTrue("gn:3067696" in stored)
        // The removed id is absent, even though it was part of the write when the write began.
        assertFalse("gn:2643743" in stored)
    }
}
