/*
 * Builds the street part of a landscape as a fixed row of buildings. The init block creates each
 * building with a name and pseudoZ 170, adds it as a child, then enables it; a barrel sprite is
 * added first. Most buildings can be read from outside through their properties, while houseSix
 * and tower stay private.
 */
package app.landscape.scenery

import app.landscape.widgets.DecorSprite
import app.street.StreetLife
import app.street.Street
import landscape2.LandscapePart

/**
 * Street part of the landscape with its houses
 */
class StreetScene(private var streetLife: StreetLife, private var street: Street) : LandscapePart() {
    /**
     * Each of these properties is assigned exactly once in init, which is why none needs an
     * initializer here.
     */
    var houseOne: StreetHouseOne
        private set
    var houseTwo: StreetHouseTwo
        private set
    var houseThree: StreetHouseThree
        private set
    var terminal: HouseBlockLandscape
        private set
    var houseFour: StreetHouseFour
        private set
    var houseFive: StreetHouseFive
        private set
    private var houseSix: StreetHouseSix
    private var tower: PlainBlockLandscape
    var houseSeven: StreetHouseSeven
        private set
    var houseEight: StreetHouseEight
        private set

    companion object {}
    
    /**
     * Children are added in the sequence written here, so their order among the scene's children
     * follows it. Each setEnabled call comes after that building's addChild2.
     */
    init {
        addChild2(DecorSprite("barrel", 170f))
        houseOne = StreetHouseOne("house1", 170f)
        addChild2(houseOne)
        houseOne.setEnabled(true)
        houseTwo = StreetHouseTwo("house2", 170f)
        addChild2(houseTwo)
        houseTwo.setEnabled(true)
        houseThree = StreetHouseThree("house3", 170f)
        addChild2(houseThree)
        houseThree.setEnabled(true)
        terminal = HouseBlockLandscape("terminal", 170f)
        addChild2(terminal)
        terminal.setEnabled(true)
        houseFour = StreetHouseFour("house4", 170f)
        addChild2(houseFour)
        houseFour.setEnabled(true)
        houseFive = StreetHouseFive("house5", 170f)
        addChild2(houseFive)
        houseFive.setEnabled(true)
        houseSix = StreetHouseSix("house6", 170f)
        addChild2(houseSix)
        houseSix.setEnabled(true)
        tower = PlainBlockLandscape("tower", 170f)
        addChild2(tower)
        tower.setEnabled(true)
        houseSeven = StreetHouseSeven("house7", 170f)
        addChild2(houseSeven)
        houseSeven.setEnabled(true)
        houseEight = StreetHouseEight("house8", 170f)
        addChild2(houseEight)
        houseEight.setEnabled(true)
    }
}
