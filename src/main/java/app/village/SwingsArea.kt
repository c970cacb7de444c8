/*
 * Builds the swings area and connects it to StreetLife. The ChimneyHouse is created at
 * construction, and onInit adds it with a bench, postbox and decor. onStart creates the gate, door
 * spawner and BenchDoorScript in that order, because the gate reads street and the script needs
 * gate and door. street must be assigned from outside before onStart.
 */
package app.village

import app.landscape.widgets.DecorSprite
import app.street.DoorSpawner
import app.street.StreetLife
import app.street.Street
import landscape2.LandscapePart
import app.core.Size
import seating.Bench

class SwingsArea(private val streetLife: StreetLife) : LandscapePart(null) {
  val swingsHouse = ChimneyHouse("first_line_house_5", 245.0f)
  lateinit var bench: Bench
  lateinit var street: Street
  lateinit var gateLocation: SwingsGate
  lateinit var doorLocation: DoorSpawner
  lateinit var menController: BenchDoorScript

  override fun onInit() {
    addChild2(swingsHouse)
    swingsHouse.setEnabled(isEnabled())

    bench = Bench("swings", 245.0f, 2)
    // At scaleFactor 2 this gives 1820.1936, shallower than the 930.0968 benches elsewhere.
    bench.worldZ = scaleFactor * 910.0968f
    bench.pseudoZMeters = bench.worldZ
    bench.worldX = 1118.0f * scaleFactor
    bench.screenXRange = Size(1411.0f * scaleFactor, 1427.0f * scaleFactor)
    addChild2(bench)
    addChild2(DecorSprite("bush7", 245.0f))
    addChild2(DecorSprite("bush8", 245.0f))
    addChild2(Postbox("postbox2", 245.0f).apply {
      // The label picks the area's scaleFactor, not one on the Postbox receiver.
      pseudoZMeters = 860.0f * this@SwingsArea.scaleFactor
    })
    addChild2(DecorSprite("flamingo2", 245.0f))
    addChild2(DecorSprite("fence13", 245.0f).apply {
      pseudoZMeters = 860.0f * this@SwingsArea.scaleFactor
    })
    addChild2(DecorSprite("thuya10", 245.0f))
    addChild2(DecorSprite("thuya11", 245.0f))
    addChild2(DecorSprite("thuya12", 245.0f))
    addChild2(DecorSprite("thuya13", 245.0f))
  }

  override fun onStart() {
    gateLocation = SwingsGate(this, "area5")
    streetLife.addSpawnLocation(gateLocation)
    doorLocation = DoorSpawner(streetLife, swingsHouse.door, "area5.house.door")
    streetLife.addStartLocation(doorLocation)
    streetLife.addBench(bench)
    menController =
        BenchDoorScript(street, bench, doorLocation, gateLocation, 860.0f * scaleFactor)
    menController.attachListeners()
  }


}
