package yo.lib.mp.model.location.climate

import java.util.Calendar
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import yo.activity.setUpMainThread

@Config(application = android.app.Application::class)
@RunWith(RobolectricTestRunner::class)
class SeasonMapTest {
    @Test
    fun theClosestNeighbourIsMeasuredFromTheBoundaryDay() {
        setUpMainThread()
        // London's map: spring (index 2) lies between naked from 1 March and summer from 21 June.
        val map = SeasonMap("01.01:winter/03.01:naked/03.20:spring/06.21:summer/09.23:autumn/11.15:naked")
        val moment = Calendar.getInstance(TimeZone.getTimeZone("GMT")).apply { set(2013, Calendar.APRIL, 28, 12, 0, 0) }.timeInMillis
        // 28 April is 58 days after 1 March and 54 days before 21 June.
        assertEquals("summer", map.findClosestSeasonToDate(2, moment)!!.seasonId)
    }
}
