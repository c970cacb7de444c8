package forecast

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import yo.lib.mp.model.weather.WeatherInterval

class WeatherIntervalPickerTest {
    private val hour = 3600000L

    @Test
    fun eachCellAsksForTheSpanHalfwayToItsNeighbours() {
        val asked = ArrayList<Pair<Long, Long>>()
        val picker = WeatherIntervalPicker()
        picker.weatherIntervalsProvider = { start: Long, end: Long ->
            asked.add(Pair(start, end))
            emptyList<WeatherInterval>()
        }
        // The notification's time bar hands the picker its cells' times as Timestamps.
        val cells = listOf(Timestamp(10 * hour), Timestamp(12 * hour), Timestamp(14 * hour))
        assertNull(picker.findIntervalForCell(cells, 1))
        assertNull(picker.findIntervalForCell(cells, 2))
        assertEquals(Pair(11 * hour, 13 * hour), asked[0])
        // The last cell reaches one hour past its time.
        assertEquals(Pair(13 * hour, 15 * hour), asked[1])
    }
}
