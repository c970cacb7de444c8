/*
 * A car actor with a fixed scale, wheel scale and headlight position, a random body colour and the
 * registry's default symbol names.
 */
package valrarex

import app.random.RandomUtils
import app.registry.Registry
import app.street.StreetLife

class KopeikaSymbol(streetLife: StreetLife) : CarActor(streetLife, "KopeikaSymbol") {

    init {
        setBaseScale(155f)

        setWheelScale(12f)
        addHeadLight(78f, -30f)
        colorIndex = RandomUtils.randomElementOf(JsonErrorMapper.colors)
        defaultSymbolNames = Registry.Companion.defaultSymbolNames()

    }
}
