/*
 * Town landscape part that builds its whole row of buildings and decorations in its constructor.
 * Each child is added with addChild2 in a fixed order. Most buildings are then enabled, the plain
 * flag sprite is disabled and made non-interactive, and the antiques house, SecondLineHouse0, the
 * mini mart and the FlagView get no setEnabled call. church, townHall and secondLineHouse2 are
 * public, so other code can reach them after construction.
 */
package app.town2

import app.flag.FlagView
import app.landscape.widgets.DecorSprite
import app.landscape5.GarlandLandscape
import landscape2.LandscapePart

class TownScene(path: String) : LandscapePart(path) {
    private lateinit var secondLineHouse1: SecondLineHouse1
    lateinit var church: ChurchHouse
    private lateinit var cinema: CinemaHouse
    lateinit var townHall: GarlandLandscape
    private lateinit var school: School
    lateinit var secondLineHouse2: SecondLineHouse2
    private lateinit var secondLineHouse3: SecondLineHouse3

    init {
        pseudoZ = 300f
        addChild2(AntiquesHouse("antiques", 310f))
        addChild2(SecondLineHouse0("second_line_house_0", 310f))
        secondLineHouse1 = SecondLineHouse1("second_line_house_1", 310f)
        addChild2(secondLineHouse1)
        secondLineHouse1.setEnabled(true)
        church = ChurchHouse("church", 310f)
        addChild2(church)
        church.setEnabled(true)
        cinema = CinemaHouse("cinema", 310f)
        addChild2(cinema)
        cinema.setEnabled(true)
        townHall = GarlandLandscape("town_hall")
        addChild2(townHall)
        townHall.setEnabled(true)
        val flag = DecorSprite("flag", 310f)
        // Static decor flag: it is non-interactive and disabled, unlike the FlagView added next.
        flag.interactive = false
        flag.setEnabled(false)
        addChild2(flag)
        val flag2 = FlagView("flag2", 260F)
        // The FlagView's size and position are set here after construction.
        flag2.heightDp = 860F
        flag2.widthDp = 40f
        flag2.positionX = 650f
        flag2.positionY = 1030f
        addChild2(flag2)
        school = School("school", 310f)
        addChild2(school)
        school.setEnabled(true)
        secondLineHouse2 = SecondLineHouse2("second_line_house_2", 310f)
        addChild2(secondLineHouse2)
        secondLineHouse2.setEnabled(true)
        secondLineHouse3 = SecondLineHouse3("second_line_house_3", 310f)
        addChild2(secondLineHouse3)
        secondLineHouse3.setEnabled(true)
        addChild2(MiniMart("mini_mart", 310f))
    }
}
