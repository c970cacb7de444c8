/*
 * Builds one street-side area of the village and wires it into the shared StreetLife. onInit adds
 * the house, a bench and decor sprites as children. onStart registers a gate spawn source, a door
 * start location and the bench, then joins them in a BenchDoorScript. The street field is lateinit
 * and never assigned here, so it must be set from outside before onStart, because the gate's
 * constructor reads it.
 */
package app.village

import app.landscape.widgets.DecorSprite
import app.street.DoorSpawner
import app.street.StreetLife
import app.street.Street
import landscape2.LandscapePart
import app.core.Size
import seating.Bench

class FirstLineArea(private val streetLife: StreetLife) : LandscapePart(null) {
  val firstLineHouse = WindowRowHouse("first_line_house_0", 245.0f)
  lateinit var bench: Bench
  lateinit var street: Street
  lateinit var gateLocation: FirstLineGate
  lateinit var doorLocation: DoorSpawner
  lateinit var menController: BenchDoorScript


  override fun onInit() {
    addChild2(firstLineHouse)
    // Copies the area's enabled state to the house once, at init time.
    firstLineHouse.setEnabled(isEnabled())

    bench = Bench("bench2", 245.0f, 2)
    bench.worldZ = scaleFactor * 930.0968f
    bench.pseudoZMeters = bench.worldZ
    bench.worldX = 1101.0f * scaleFactor
    // Both ends scale with scaleFactor; at scaleFactor 2 this is (-304, -264).
    bench.screenXRange = Size(scaleFactor * (-152.0f), scaleFactor * (-132.0f))
    addChild2(bench)
    addChild2(DecorSprite("bush4", 245.0f))
    // run acts on whatever addChild2 returns, while the apply blocks below set the value on the
    // sprite before it is added.
    addChild2(DecorSprite("bush5", 245.0f)).run {
      pseudoZMeters = 860.0f * this@FirstLineArea.scaleFactor
    }
    addChild2(DecorSprite("bush6", 245.0f))
    addChild2(DecorSprite("flamingo1", 245.0f))
    addChild2(DecorSprite("fence12", 245.0f).apply {
      pseudoZMeters = 860.0f * this@FirstLineArea.scaleFactor
    })
    addChild2(DecorSprite("thuya7", 245.0f))
    addChild2(DecorSprite("thuya8", 245.0f))
    addChild2(DecorSprite("thuya9", 245.0f))
  }


  override fun onStart() {
    gateLocation = FirstLineGate(this, "area0")
    streetLife.addSpawnLocation(gateLocation)
    doorLocation = DoorSpawner(streetLife, firstLineHouse.door, "area0.house.door")
    streetLife.addStartLocation(doorLocation)
    streetLife.addBench(bench)
    menController = BenchDoorScript(street, bench, doorLocation, gateLocation,
                                    860.0f * scaleFactor)
    menController.attachListeners()
  }

}
