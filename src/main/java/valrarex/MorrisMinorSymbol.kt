/*
 * Builds a Morris Minor street actor with a random color from JsonErrorMapper.commonColors().
 * ensureSizeSet first hides every body variant and then shows the one that state selects.
 * applyColorTransforms tints only the coloured lorry body, and only while that body is visible.
 * The body follows whatever state holds at the moment ensureSizeSet runs.
 */
package valrarex

import app.street.StreetLife
import app.random.RandomUtils
import app.registry.Registry
import color.ColorTransform
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer

class MorrisMinorSymbol(streetLife: StreetLife) : CarActor(streetLife, "MorrisMinorSymbol") {


    /**
     * Selects the body variant; it has to be set before ensureSizeSet to take effect.
     */
    @JvmField
    var state: Int = 0

    init {
        setBaseScale(155.0f)
        addHeadLight(71f, -29f)
        colorIndex = RandomUtils.randomElementOf(JsonErrorMapper.commonColors())
        defaultSymbolNames = arrayOf(Registry.getSymbolName(5))
    }

    override fun ensureSizeSet() {
        super.ensureSizeSet()
        // All variants are hidden first, so exactly one body shows after the when below.
        val colorLayer = container.getChildByName("colorLayer") as DisplayObjectContainer
        colorLayer.getChildByName("open").isVisible = false
        colorLayer.getChildByName("closed").isVisible = false
        val back = container.getChildByName("back") as DisplayObjectContainer
        back.getChildByName("closed").isVisible = false
        container.getChildByName("colorLorry").isVisible = false
        // 1: open body, 2: colored lorry body, anything else: closed body
        when {
            state == 1 -> {
                val colorLayer2 = container.getChildByName("colorLayer") as DisplayObjectContainer
                colorLayer2.getChildByName("open").isVisible = true
            }

            state == 2 -> container.getChildByName("colorLorry").isVisible = true
            else -> {
                val colorLayer3 = container.getChildByName("colorLayer") as DisplayObjectContainer
                colorLayer3.getChildByName("closed").isVisible = true
                val back2 = container.getChildByName("back") as DisplayObjectContainer
                back2.getChildByName("closed").isVisible = true
            }
        }
    }


    override fun applyColorTransforms() {
        super.applyColorTransforms()
        // Only visible when state is 2; colorIndex is used here as the tint color.
        val colorLorry: DisplayObject? = container.getChildByNameOrNull("colorLorry")
        if (colorLorry != null && colorLorry!!.isVisible) {
            ColorTransform.setTintColor(layerColorTransform, colorIndex)
            ColorTransform.interpolate(layerColorTransform, colorTransform)
            colorLorry.setColorTransform(layerColorTransform)
        }
    }

    companion object MorrisMinorCompanion {
    }

}
