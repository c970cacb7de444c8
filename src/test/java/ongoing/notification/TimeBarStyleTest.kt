package ongoing.notification

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class TimeBarStyleTest {
    /** A style as the forecast row fills it for its time bar. */
    private fun rowStyle(textColor: Int?): TimeBarStyle {
        val style = TimeBarStyle()
        style.nowColorIndex = 7
        style.themeName = "color"
        style.textColor = textColor
        style.offerColor = 0xFF2196F3.toInt()
        return style
    }

    @Test
    fun twoStylesWithTheSameValuesAreEqualAndADifferentValueIsNot() {
        assertTrue(rowStyle(0xFF658AA4.toInt()).equals(rowStyle(0xFF658AA4.toInt())))
        // Left unset, the theme and text color are null in both.
        assertTrue(TimeBarStyle().equals(TimeBarStyle()))
        assertFalse(rowStyle(0xFF658AA4.toInt()).equals(rowStyle(0xFFFFFFFF.toInt())))
        assertFalse(rowStyle(null).equals(rowStyle(0xFF658AA4.toInt())))
        val other = rowStyle(0xFF658AA4.toInt())
        other.textSize = 14
        assertFalse(rowStyle(0xFF658AA4.toInt()).equals(other))
    }
}
