/*
 * Checks HslConverter on pure red and blue, and checks that blue and mid grey come back unchanged
 * after a round trip to HSL and back.
 */
package color

import org.junit.Assert.assertEquals
import org.junit.Test

class HslConverterTest {

    @Test
    fun pureColoursMapToTheirHueAndBack() {
        val red = HslConverter.toHsl(0xff0000, HslColor())
        assertEquals(0f, red.hue, 1e-4f)
        assertEquals(1f, red.saturation, 1e-4f)
        assertEquals(1f, red.lightness, 1e-4f) // the brightest channel
        val blue = HslConverter.toHsl(0x0000ff, HslColor())
        // Hue is a 0..1 fraction of the colour circle, so blue at 240 degrees is 2/3.
        assertEquals(2f / 3f, blue.hue, 1e-4f)
        // The mask drops the top byte, so only the low 24 bits are compared.
        assertEquals(0x0000ff, HslConverter.toRgb(blue) and 0xffffff)
        assertEquals(0x808080, HslConverter.toRgb(HslConverter.toHsl(0x808080, HslColor())) and 0xffffff)
    }
}
