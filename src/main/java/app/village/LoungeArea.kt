/*
 * Builds the lounge area around a BasketHouse, a bench, a postbox and decor. onStart then
 * registers a gate spawn source, a door start location and the bench with StreetLife and binds
 * them in a BenchDoorScript. The house is created in onInit and read by LoungeGate's constructor,
 * so onInit must precede onStart. street must be assigned from outside beforehand.
 */
package app.village

import app.landscape.widgets.DecorSprite
import app.street.DoorSpawner
import app.street.StreetLife
import app.street.Street
import landscape2.LandscapePart
import app.core.Size
import seating.Bench

class LoungeArea(private val streetLife: StreetLife) : LandscapePart(null) {
  lateinit var house: BasketHouse
  lateinit var bench: Bench
  lateinit var street: Street
  lateinit var gateLocation: LoungeGate
  lateinit var doorLocation: DoorSpawner
  lateinit var menController: BenchDoorScript

  override fun onInit() {
    house = BasketHouse("first_line_house_3", 245.0f)
    addChild2(house)
    house.setEnabled(isEnabled())

    val zoom = scaleFactor

    bench = Bench("loungePlace", 245.0f, 2)
    // This depth is one unit less than the 930.0968 used for the benches in FirstLineArea and
    // HouseTwoArea.
    bench.worldZ = zoom * 929.0968f
    bench.pseudoZMeters = bench.worldZ
    bench.worldX = 1106.0f * zoom
    bench.screenXRange = Size(844.0f * zoom, 873.0f * zoom)
    addChild2(bench)
    addChild2(DecorSprite("bush2", 245.0f))
    addChild2(Postbox("postbox", 245.0f))
    addChild2(DecorSprite("grill", 245.0f))
    addChild2(DecorSprite("pool", 245.0f))
    addChild2(DecorSprite("thuya4", 245.0f))
    addChild2(DecorSprite("thuya5", 245.0f))
    addChild2(DecorSprite("thuya6", 245.0f))
    addChild2(DecorSprite("fence6", 245.0f).apply {
      pseudoZMeters = 860.0f * zoom
    })
    addChild2(DecorSprite("fence7", 245.0f).apply {
      pseudoZMeters = 974.0f * zoom
    })
    addChild2(DecorSprite("fence8", 245.0f).apply {
      pseudoZMeters = 860.0f * zoom
    })
    addChild2(DecorSprite("fence9", 245.0f))
  }

  override fun onStart() {
    gateLocation = LoungeGate(this, "area3")
    streetLife.addSpawnLocation(gateLocation)
    doorLocation = DoorSpawner(streetLife, house.door, "area3.house.door")
    streetLife.addStartLocation(doorLocation)
    streetLife.addBench(bench)
    menController = BenchDoorScript(street, bench, doorLocation, gateLocation,
                                    860.0f * scaleFactor).apply { attachListeners() }
  }

}
