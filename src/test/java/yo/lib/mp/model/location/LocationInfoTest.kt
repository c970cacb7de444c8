/*
 * Checks LocationInfo.parseJsonString: stored JSON without a server node gives null, and the
 * traffic side follows the location's path.
 */
package yo.lib.mp.model.location

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import yo.activity.setUpMainThread

@Config(application = android.app.Application::class)
@RunWith(RobolectricTestRunner::class)
class LocationInfoTest {
    @Test
    fun storedJsonWithoutServerNodeGivesNoInfo() {
        setUpMainThread()
        // Has a name and a landscape, but no "server" object.
        assertTrue(LocationInfo.parseJsonString("""{"name":"Cottage","landscape":"com.yowindow.village"}""") == null)
    }

    @Test
    fun leftHandTrafficCountryGetsSideOne() {
        setUpMainThread()
        // 1 is the left-hand value, as the test name says.
        assertEquals(1, LocationInfo.parseJsonString(OXFORD_LOCATION_INFO_NODE_STRING)!!.trafficSide)
        // Only the path changes, so the switch from 1 to 2 comes from the path alone.
        val paris = OXFORD_LOCATION_INFO_NODE_STRING.replace("2635167/6269131/2640729", "3017382/3012874/2988507")
        assertEquals(2, LocationInfo.parseJsonString(paris)!!.trafficSide)
    }
}
