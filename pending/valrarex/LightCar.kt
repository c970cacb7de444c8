package valrarex

import app.core.Size
import app.registry.Registry
import app.street.StreetLife

/**
 * An ordinary small car, drawn from the "LightCarSymbol" symbol. Its glare is the range of the
 * headlight glow's strength that the factory picks for it.
 */
open class LightCar(streetLife: StreetLife) : CarActor(streetLife, "LightCarSymbol") {
    private val glare = Size(0.1f, 0.1f)

    init {
        setBaseScale(160f)
        addHeadLight(70f, -30f)
        defaultSymbolNames = Registry.getSymbolNames()
    }

    fun getGlare(): Size = glare

    fun setHeadlightsOn(value: Boolean) {
        setLightsOn(value)
    }
}
