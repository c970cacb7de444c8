/*
 * Builds the landscape part "secondLine" with pseudo-Z 310 and a fixed position of 400. It then
 * adds twelve numbered houses, each given that same 310 pseudo-Z, followed by the church, the town
 * hall clock and a garland lamp. Each house's path string is passed to its constructor.
 */
package secondline

import app.clock.ClockLandscape
import landscape2.LandscapePart
import lamp.LampSprite

class SecondLineRow : LandscapePart("secondLine") {
    companion object {}

    init {
        setPseudoZ(310f)
        fixedPosition = 400f
        add(SecondLineHouse0("second_line_house_0", 310f))
        add(SecondLineHouse1("second_line_house_1", 310f))
        add(SecondLineHouse2("second_line_house_2", 310f))
        add(SecondLineHouse3("second_line_house_3", 310f))
        add(SecondLineHouse4("second_line_house_4", 310f))
        add(SecondLineHouse5("second_line_house_5", 310f))
        add(SecondLineHouse6("second_line_house_6", 310f))
        add(SecondLineHouse7("second_line_house_7", 310f))
        add(SecondLineHouse8("second_line_house_8", 310f))
        add(SecondLineHouse9("second_line_house_9", 310f))
        add(SecondLineHouse10("second_line_house_10", 310f))
        add(SecondLineHouse11("second_line_house_11", 310f))
        add(ChurchHouse("church", 310f))
        add(ClockLandscape("town_hall"))
        // The lamp sprite gets style 2 before it is added to the part.
        val s = LampSprite("GarlandTownhall")
        s.setStyle(2)
        add(s)
    }
}
