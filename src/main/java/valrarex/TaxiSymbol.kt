/*
 * A taxi car actor whose lightsOn flag drives its look. When the flag is on, ensureSizeSet forces
 * color 0xFFC000 and adds the driver symbols, and applyColorTransforms shows and tints the roof
 * light and checkers. When it is off, both parts are hidden and a random taxi color is chosen only
 * if none is set.
 */
package valrarex

import app.random.RandomUtils
import app.registry.Registry
import app.street.StreetLife

class TaxiSymbol(streetLife: StreetLife): CarActor(streetLife, "TaxiSymbol") {

    /**
     * Must be set before ensureSizeSet and applyColorTransforms run for it to take effect.
     */
    @set:JvmName("assignLightsOn")
    var lightsOn: Boolean = false

    init {
        width = 174f
        height = 12.85f
        addHeadLight(85f, -34f)
        defaultSymbolNames = arrayOf<String>(Registry.getSymbolName(5))
    }

    override fun ensureSizeSet() {
        super.ensureSizeSet()
        if (lightsOn) {
            this.color = 0xFFC000
            symbolNames = arrayOf<String>(Registry.getSymbolName(5), "taxi_driver-01", "taxi_driver-02", "taxi_driver-03")
        } else {
            // -1 counts as unset, so any color already assigned is kept.
            if (this.color == -1) this.color = RandomUtils.randomElementOf(JsonErrorMapper.taxiColors())
        }
    }

    override fun applyColorTransforms() {
        super.applyColorTransforms()

        val taxi_light = this.container.getChildByName("taxi_light")
        taxi_light.isVisible = lightsOn
        if (taxi_light.isVisible) taxi_light.setColorTransform(this.colorTransform)

        val checkers = this.container.getChildByName("checkers")
        checkers.isVisible = lightsOn
        if (checkers.isVisible) checkers.setColorTransform(lightColorTransform)
    }

}
