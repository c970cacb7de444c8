/*
 * Checks that julianDay turns epoch milliseconds into a modified Julian day, both for the first
 * time and after the time is moved on.
 */
package astro

import org.junit.Assert.assertEquals
import org.junit.Test

class JulianDateTest {

    @Test
    fun noonOfTheFirstDayOf2000IsModifiedJulianDay51544AndAHalf() {
        val date = JulianDate(946_728_000_000L)
        assertEquals(51544.5, date.julianDay, 1e-6)
        // 36 hours is 1.5 days, so 51544.5 + 1.5 = 51546.0.
        date.setTimeMillis(946_728_000_000L + 36L * 3600 * 1000)
        date.invalidateJulianDay()
        assertEquals(51546.0, date.julianDay, 1e-6)
    }
}
