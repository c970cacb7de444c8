/*
 * Checks WeatherSky.getOvercastTransitionPhase when the current clouds are overcast: staying
 * overcast gives full strength, and moving to fair fades it with the phase.
 */
package yo.lib.mp.model.weather.part

import org.junit.Assert.assertEquals
import org.junit.Test

class WeatherSkyTest {

    @Test
    fun anOvercastSkyStaysFullyOvercastThroughATransition() {
        val sky = WeatherSky()
        sky.clouds.value = "overcast"
        sky.cloudsNext.value = "overcast"
        sky.cloudsTransitionPhase = 0.5f
        // 1 even though the phase is 0.5.
        assertEquals(1f, sky.getOvercastTransitionPhase(), 0f)
        // overcast giving way to fair fades out
        sky.cloudsNext.value = "fair"
        sky.cloudsTransitionPhase = 0.3f
        // 1 - 0.3 = 0.7: overcast's share shrinks as the transition advances.
        assertEquals(0.7f, sky.getOvercastTransitionPhase(), 0.0001f)
    }
}
