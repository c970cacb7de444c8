/*
 * Builds a Mustang street actor drawn as either the sport or the coupe body, with a random color
 * from JsonErrorMapper.sportColors(). ensureSizeSet looks up both body layers and shows one
 * according to variant. applyColorTransforms then colors both layers, so it depends on
 * ensureSizeSet having run first.
 */
package valrarex

import app.random.RandomUtils
import app.registry.Registry
import app.street.StreetLife
import color.ColorTransform
import rs.lib.mp.pixi.DisplayObject

class MustangSymbol(streetLife: StreetLife) : CarActor(streetLife, "MustangSymbol") {
    /**
     * 0 shows the sport body and 1 the coupe; any other value hides both.
     */
    @JvmField
    var variant: Int = 1
    private lateinit var sportDob: DisplayObject
    private lateinit var coupeDob: DisplayObject

    init {

        setBaseScale(167.0f)
        addHeadLight(81f, -25f)
        setWheelScale(13f)

        colorIndex = RandomUtils.randomElementOf(JsonErrorMapper.sportColors())
        symbolNames = arrayOf("sport_revv-01", "sport_revv-02")
        defaultSymbolNames = arrayOf(Registry.getSymbolName(5))
    }

    override fun ensureSizeSet() {
        super.ensureSizeSet()
        sportDob = container.getChildByName("sport")
        coupeDob = container.getChildByName("coupe")
        sportDob.isVisible = variant == 0
        coupeDob.isVisible = variant == 1
    }

    override fun applyColorTransforms() {
        super.applyColorTransforms()
        // Both bodies get the same blended transform, whichever one is visible.
        ColorTransform.setColorByIndex(layerColorTransform, colorIndex)
        ColorTransform.interpolate(layerColorTransform, colorTransform)
        sportDob.setColorTransform(layerColorTransform)
        sportDob.applyColorTransform()
        coupeDob.setColorTransform(layerColorTransform)
        coupeDob.applyColorTransform()
    }

    companion object MustangCompanion {

    }
}
