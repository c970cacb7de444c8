/*
 * Checks that ServerLocationInfo builds a season map even when the server JSON has none, and that
 * for a southern latitude that map puts mid-July in winter.
 */
package yo.lib.mp.model.location

import java.util.Calendar
import java.util.TimeZone
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import yo.activity.setUpMainThread

@Config(application = android.app.Application::class)
@RunWith(RobolectricTestRunner::class)
class ServerLocationInfoTest {
    @Test
    fun aSouthernLocationWithoutSeasonMapHasWinterInJuly() {
        setUpMainThread()
        // The JSON has a negative latitude and no season map field.
        val info = ServerLocationInfo(Json.parseToJsonElement(
            """{"id":"2147714","name":"Sydney","path":"2077456/2155400/2147714","latitude":"-33.87","longitude":"151.21","e_time_zone":"10:00"}"""
        ).jsonObject)
        // Non-null, even though the JSON gave no map.
        val map = info.seasonMap!!
        // 15 July 2013, 12:00 GMT, as epoch milliseconds.
        val july = Calendar.getInstance(TimeZone.getTimeZone("GMT")).apply { set(2013, Calendar.JULY, 15, 12, 0, 0) }.timeInMillis
        assertEquals("winter", map.sequence[map.findSeasonIndex(july)].seasonId)
    }
}
