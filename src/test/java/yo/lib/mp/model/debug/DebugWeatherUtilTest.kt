/*
 * Checks that DebugWeatherUtil.adjustForecastDomStartTime moves an old forecast onto the faked
 * current day, shifted by the offset it is given, by reading back the first interval's start.
 */
package yo.lib.mp.model.debug

import app.time.TimeUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import rs.lib.mp.json.JsonUtils

class DebugWeatherUtilTest {
    @After
    fun tearDown() {
        TimeUtils.setOffset(0)
    }

    @Test
    fun forecastIsMovedOntoTodayAtTheZoneOffset() {
        TimeUtils.setNow(TimeUtils.makeTime(2024, 5, 10, 12, 0, 0))
        val t = "\"2014-09-09T00:00:00\""
        val forecast = JsonUtils.parseObject("""{"downloadTime":$t,"updateTime":{"value":$t},"lastUpdateTime":{"value":$t},
            "nextUpdateTime":{"value":$t},"intervals":{"finish":$t,"interval":[{"start":"2014-09-09T06:00:00"}]}}""")
        // With offset 2 the 06:00 start on the old date comes out as 04:00 on the faked today,
        // 2024-05-10.
        val moved = DebugWeatherUtil.adjustForecastDomStartTime(forecast, 2f)
        assertEquals("2024-05-10T04:00:00", JsonUtils.getString(JsonUtils.getArray(JsonUtils.getObject(moved, "intervals"), "interval")!![0], "start"))
    }
}
