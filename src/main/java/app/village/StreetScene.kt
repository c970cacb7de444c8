/*
 * Builds a street scene from eight landscape parts, each created in turn, kept in a field, added
 * as a child and enabled. Four of them take the street life object and are also given the street
 * before they are added. The whole scene sits at pseudoZ 245.
 */
package app.village

import americana.street.AmericanaStreetLife
import app.street.Street
import landscape2.LandscapePart

internal class StreetScene(streetLife: AmericanaStreetLife, street: Street) : LandscapePart() {
  lateinit var background: FirstLineArea
  lateinit var firstHouseLot: FirstHouseLot
  lateinit var trees: HouseTwoArea
  lateinit var bench: ShopLot
  lateinit var lamp: CafeLot
  lateinit var houses: LoungeArea
  lateinit var fence: FourthHouseLot
  lateinit var cars: SwingsArea

  init {
    this.pseudoZ = 245f

    // One LandscapePart variable is reused for all eight children, so each use is cast back to its
    // concrete type.
    var createChild: LandscapePart = FirstLineArea(streetLife)
    this.background = createChild as FirstLineArea
    (createChild as FirstLineArea).street = street
    this.addChild(createChild as FirstLineArea)
    // Each child is enabled right after it is added, either through setEnabled(true) or by setting
    // isEnabled; both forms are used.
    createChild.setEnabled(true)
    // A lot with no constructor arguments and no street assigned.
    createChild = FirstHouseLot()
    this.firstHouseLot = createChild as FirstHouseLot
    this.addChild(createChild as FirstHouseLot)
    createChild.isEnabled = true
    createChild = HouseTwoArea(streetLife)
    this.trees = createChild as HouseTwoArea
    (createChild as HouseTwoArea).street = street
    this.addChild(createChild as HouseTwoArea)
    createChild.setEnabled(true)
    createChild = ShopLot()
    this.bench = createChild as ShopLot
    this.addChild(createChild as ShopLot)
    createChild.isEnabled = true
    createChild = CafeLot()
    this.lamp = createChild as CafeLot
    this.addChild(createChild as CafeLot)
    createChild.isEnabled = true
    // The third part built from streetLife.
    createChild = LoungeArea(streetLife)
    this.houses = createChild as LoungeArea
    (createChild as LoungeArea).street = street
    this.addChild(createChild as LoungeArea)
    createChild.setEnabled(true)
    createChild = FourthHouseLot()
    this.fence = createChild as FourthHouseLot
    this.addChild(createChild as FourthHouseLot)
    createChild.isEnabled = true
    // The last child added, after FourthHouseLot.
    createChild = SwingsArea(streetLife)
    this.cars = createChild as SwingsArea
    (createChild as SwingsArea).street = street
    this.addChild(createChild as SwingsArea)
    createChild.setEnabled(true)
  }

  companion object
}
