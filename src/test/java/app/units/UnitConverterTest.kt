/*
 * Tests UnitConverter.convert within a unit group, its handling of NaN, its refusal of unknown
 * units, and ConversionTable.getDecimals.
 */
package app.units

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class UnitConverterTest {

    @Test
    fun convertsThroughTheBaseUnitOfTheGroup() {
        // 100 °C × 9/5 + 32 gives 212 °F.
        assertEquals(212f, UnitConverter.convert("c", "f", 100f), 0.01f)
        // 0.6213712 miles × 1.609344 is about 1 km, within 0.001.
        assertEquals(1f, UnitConverter.convert("mile", "km", 0.6213712f) , 0.001f)
        // two base units of one group leave the value as is
        assertEquals(1013f, UnitConverter.convert("hpa", "mbar", 1013f), 0f)
    }

    @Test
    fun nanPassesThroughAndUnknownUnitsAreRefused() {
        assertTrue(UnitConverter.convert("c", "f", Float.NaN).isNaN())
        // km and kph measure different things, and the test expects NaN instead of an exception.
        assertTrue(UnitConverter.convert("km", "kph", 1f).isNaN())
        try {
            UnitConverter.convert("parsec", "km", 1f)
            throw AssertionError("an unknown unit must be refused")
        } catch (e: RuntimeException) {
            assertTrue(e.message!!.contains("parsec"))
        }
    }

    @Test
    fun decimalsFollowTheUnitAndFallBackToZero() {
        val table = ConversionTable()
        assertEquals(2, table.getDecimals("pressure", "in"))
        assertEquals(1, table.getDecimals("pressure_trend", "hpa"))
        // An unknown unit in a known group falls back to 0 decimals.
        assertEquals(0, table.getDecimals("pressure", "furlong"))
    }
}
