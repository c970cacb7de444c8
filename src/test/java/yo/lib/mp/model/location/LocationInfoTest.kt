package yo.lib.mp.model.location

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
        assertTrue(LocationInfo.parseJsonString("""{"name":"Cottage","landscape":"com.yowindow.village"}""") == null)
    }
}
