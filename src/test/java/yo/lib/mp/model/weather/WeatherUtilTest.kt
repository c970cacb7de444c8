/*
 * Checks WeatherUtil's mapping from rain rate to an intensity string, and the ordering
 * compareIntensity gives those strings.
 */
package yo.lib.mp.model.weather

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class WeatherUtilTest {
    @Test
    fun rainRateMapsToIntensityWithInclusiveBounds() {
        assertNull(WeatherUtil.mapRainRateToIntensity(0f))
        // Zero and NaN both map to no intensity.
        assertNull(WeatherUtil.mapRainRateToIntensity(Float.NaN))
        assertEquals("light", WeatherUtil.mapRainRateToIntensity(1f))
        assertEquals("regular", WeatherUtil.mapRainRateToIntensity(4f))
        // 4 is still regular while 4.1 is heavy, so 4 is included in the regular band.
        assertEquals("heavy", WeatherUtil.mapRainRateToIntensity(4.1f))
    }

    @Test
    fun intensitiesCompareInStrength() {
        assertTrue(WeatherUtil.compareIntensity("heavy", "regular") > 0)
        assertTrue(WeatherUtil.compareIntensity("light", "regular") < 0)
        // null ranks below the weakest intensity.
        assertTrue(WeatherUtil.compareIntensity(null, "light") < 0)
    }
}
