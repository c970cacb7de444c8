/*
 * Builds the second house area: onInit adds the cottage, bench, fences and shadow, and onStart
 * registers gate, door and bench with StreetLife and binds them in a BenchDoorScript. house is
 * lateinit and HouseTwoGate reads area.house and area.street in its constructor. So onInit must
 * run before onStart, and street must be assigned from outside first.
 */
package app.village

import app.landscape.widgets.DecorSprite
import app.landscape.widgets.ShadowSprite
import app.street.DoorSpawner
import app.street.StreetLife
import app.street.Street
import landscape2.LandscapePart
import app.core.Size
import seating.Bench

class HouseTwoArea(private val streetLife: StreetLife) : LandscapePart(null) {
  lateinit var house: GarlandCottage
  lateinit var bench: Bench
  lateinit var street: Street
  lateinit var gateLocation: HouseTwoGate
  lateinit var doorLocation: DoorSpawner
  lateinit var menController: BenchDoorScript


  override fun onInit() {
    val zoom = scaleFactor

    house = GarlandCottage("first_line_house_2", 245.0f)
    addChild2(house)
    house.setEnabled(isEnabled())

    bench = Bench("bench1", 245.0f, 2)
    bench.worldZ = zoom * 930.0968f
    // Kept equal to worldZ, as in the other areas.
    bench.pseudoZMeters = bench.worldZ
    bench.worldX = 1101.0f * zoom
    // Both ends are positive here; at scaleFactor 2 this is (340, 380).
    bench.screenXRange = Size(170.0f * zoom, 190.0f * zoom)
    addChild2(bench)
    addChild2(DecorSprite("fence2", 245.0f).apply {
      pseudoZMeters = 860.0f * zoom
    })
    addChild2(DecorSprite("fence3", 245.0f).apply {
      pseudoZMeters = 860.0f * zoom
    })
    addChild2(DecorSprite("fence4", 245.0f).apply {
      pseudoZMeters = 974.0f * zoom
    })
    addChild2(DecorSprite("fence5", 245.0f))
    addChild2(ShadowSprite("shadow", 245.0f).apply {
      pseudoZMeters = 852.0f * zoom
    })
  }


  override fun onStart() {
    gateLocation = HouseTwoGate(this, "area2")
    streetLife.addSpawnLocation(gateLocation)
    doorLocation = DoorSpawner(streetLife, house.door, "area2.house.door")
    streetLife.addStartLocation(doorLocation)
    streetLife.addBench(bench)
    menController =
        BenchDoorScript(street, bench, doorLocation, gateLocation, 860.0f * scaleFactor)
    menController.attachListeners()
  }

}
