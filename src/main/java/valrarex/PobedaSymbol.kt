/*
 * Configures a Pobeda street actor with its scale, headlight position, a random common color and
 * default symbol names.
 */
package valrarex

import app.street.StreetLife
import app.random.RandomUtils
import app.registry.Registry

class PobedaSymbol(streetLife: StreetLife) : CarActor(streetLife, "PobedaSymbol") {
    init {
        setBaseScale(180.0f)
        addHeadLight(82f, -28f)
        colorIndex = RandomUtils.randomElementOf(JsonErrorMapper.commonColors())
        defaultSymbolNames = arrayOf(Registry.getSymbolName(5))
    }
}
