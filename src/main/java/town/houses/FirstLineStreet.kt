/*
 * Assembles the first street line from three gate decor sprites and nine houses, all built with a
 * texture size of 225. The init block adds the children in a fixed order: gates before houses, and
 * the houses from 0 through 8 in sequence.
 */
package town.houses

import landscape2.LandscapePart
import app.landscape.widgets.DecorSprite

/**
 * Первая линия: ворота и дома
 */
class FirstLineStreet: LandscapePart() {

    companion object { }

    val house0 = FirstLineHouse0("first_line_house_0", 225f)
    @JvmField val house1 = FirstLineHouse1("first_line_house_1", 225f)
    @JvmField val house2 = FirstLineHouse2("first_line_house_2", 225f)
    @JvmField val house3 = FirstLineHouse3("first_line_house_3", 225f)
    @JvmField val house4 = FirstLineHouse4("first_line_house_4", 225f)
    @JvmField val house5 = FirstLineHouse5("first_line_house_5", 225f)
    @JvmField val house6 = FirstLineHouse6("first_line_house_6", 225f)
    @JvmField val house7 = FirstLineHouse7("first_line_house_7", 225f)
    val house8 = FirstLineHouse8("first_line_house_8", 225f)




    init {

        // The gates are added before any house, so they come first among this part's children.
        addChild2(DecorSprite("gate1", 225f))
        addChild2(DecorSprite("gate2", 225f))
        addChild2(DecorSprite("gate3", 225f))

        addChild2(house0)
        addChild2(house1)
        addChild2(house2)
        addChild2(house3)
        addChild2(house4)
        addChild2(house5)
        addChild2(house6)
        addChild2(house7)
        addChild2(house8)

    }
}
