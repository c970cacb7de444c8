package valrarex

import app.core.Size
import app.registry.Registry
import app.street.StreetLife

/**
 * A lorry or van, drawn from the "HeavyCarSymbol" symbol: longer than a light car and slower to
 * pull away. Its glare is the range of the headlight glow's strength.
 */
open class HeavyCar(streetLife: StreetLife) : CarActor(streetLife, "HeavyCarSymbol") {
    private val glare = Size(0.2f, 0.2f)

    init {
        setBaseScale(230f)
        addHeadLight(100f, -45f)
        defaultSymbolNames = Registry.getSymbolNames()
    }

    fun getGlare(): Size = glare
}
