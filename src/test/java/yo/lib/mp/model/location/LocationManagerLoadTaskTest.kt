/*
 * Checks that the location manager's load task keeps loading other stored locations when one
 * stored district's city record is absent.
 */
package yo.lib.mp.model.location

import org.junit.Assert.assertNotNull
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
class LocationManagerLoadTaskTest {
    @Test
    fun aStoredDistrictWithoutItsCityLeavesTheOtherLocations() {
        setUpMainThread()
        val queries = MpOptionsDatabaseAccess.db.landscapeQueries
        // The district names "city":"5128581", and no record is stored for it.
        queries.insertLocation("gn:5125771", """{"server":{"id":"gn:5125771","name":"Manhattan","path":"6252001/5128638/5128581/5125771","city":"5128581","latitude":"40.78","longitude":"-73.97"}}""")
        // A complete city record, stored next to the broken one.
        queries.insertLocation("gn:3067696", """{"server":{"id":"gn:3067696","name":"Prague","path":"3077311/3067695/3067696","latitude":"50.09","longitude":"14.42","e_time_zone":"2:00"}}""")
        val manager = YoModel.locationManager
        manager.loadTask!!.start()
        idleUntil { manager.loadTask == null }
        // The intact record still loads despite the broken one.
        assertNotNull(LocationInfoCollection.getOrNull("gn:3067696"))
        // An id the test never inserted, so it comes from the load task itself.
        assertNotNull(LocationInfoCollection.getOrNull("gn:2640729"))
    }
}
