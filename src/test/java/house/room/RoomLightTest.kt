/*
 * Checks that daylight switches a room light off and removes its pending chance event. When the
 * house is dark again, the light returns to the state it had in the first dark.
 */
package house.room

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.util.ReflectionHelpers

class RoomLightTest {

    @Test
    fun daylightThatCancelsAPendingChanceLeavesTheNextDarkAsTheLast() {
        val house = HouseScene("house", 0f)
        val light = SceneLayer(house, 2).renderer
        light.timeWake = 6f
        light.timeSleep = 23f
        light.ignoreTime = true
        light.setChance(0.5f, 1_500_000L)
        // lightLevel is written by reflection, so the test sets darkness and daylight without a
        // landscape; ignoreTime keeps the wake and sleep hours out of it.
        ReflectionHelpers.setField(house, "lightLevel", 0f)
        light.update()
        val lit = light.lightOn
        // Daylight: the pending chance event is removed.
        ReflectionHelpers.setField(house, "lightLevel", 1f)
        light.update()
        assertFalse(light.lightOn)
        ReflectionHelpers.setField(house, "lightLevel", 0f)
        light.update()
        assertEquals(lit, light.lightOn)
    }
}
