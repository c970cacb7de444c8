/*
 * Colors a cat's armatures with a body and stripe color pair from a fixed palette table, chosen at
 * random or by index. The colors reach display objects only inside createArmature, which also
 * mirrors each armature horizontally, so a palette change shows only on armatures created
 * afterwards. A stripe color of -1 hides the stripe.
 */
package app.cat

import app.anim.ArmatureFactory
import app.anim.ArmatureInstance
import app.random.RandomUtils
import app.walk.CreatureBody
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer

class CatBody(container: Cat, factory: ArmatureFactory): CreatureBody(container, factory) {
    private var bodyColor: Int = 0
    private var stripeColor: Int = 0

    private fun tintParts(armature: ArmatureInstance) {
        fun tintPart(name: String) {
            // Uses the bone's default parent as the part. If it is a container, its "body" child,
            // when present, takes the body color instead, and its "stripe" child is shown only
            // when the palette has a stripe.
            var part = armature.requireBone(name).getDefaultParent() as DisplayObject
            if (part is DisplayObjectContainer) {
                // Both "body" and "stripe" are looked up in the bone's own container
                val container: DisplayObjectContainer = part
                part = container.getChildByNameOrNull("body") ?: part
                val stripe = container.getChildByNameOrNull("stripe")
                if (stripe != null) {
                    stripe.isVisible = (stripeColor != -1)
                    if (stripe.isVisible) stripe.color = stripeColor
                }
            }
            part.color = bodyColor
        }

        tintPart("Head")
        tintPart("Body")
        tintPart("Tail")
        tintPart("L11")
        tintPart("L12")
        tintPart("L13")
        tintPart("L14")
        tintPart("L21")
        tintPart("L22")
        tintPart("L23")
        tintPart("L24")
        tintPart("L31")
        tintPart("L32")
        tintPart("L33")
        tintPart("L41")
        tintPart("L42")
        tintPart("L43")
    }

    private fun tintStripe(armature: ArmatureInstance) {
        val body = armature.requireBone("body").getDefaultParent() as DisplayObject
        val stripeBone = armature.requireBone("stripe")
        val stripe = stripeBone.getDefaultParent() as DisplayObject
        body.color = bodyColor
        stripeBone.isVisible = (stripeColor != -1)
        if (stripeBone.isVisible) stripe.color = stripeColor
    }

    override fun createArmature(name: String): ArmatureInstance {
        val instance = armatureFactory.create(name)

        val sprite = instance.display
        sprite.scaleX = -sprite.scaleX

        // Only "Profile" and the two sitting armatures are tinted; any other name keeps the
        // factory colors.
        when (name) {
            "Profile" -> tintParts(instance)
            "SitDown", "SitUp" -> tintStripe(instance)
        }

        return instance
    }

    fun chooseRandomPalette() {
        val palette = RandomUtils.randomElement(getPalettes())
        bodyColor = palette.bodyColor
        stripeColor = palette.stripeColor
    }

    fun setPalette(index: Int) {
        // The index must lie in 0..4; anything else throws from the array access.
        val palette = getPalettes()[index]
        bodyColor = palette.bodyColor
        stripeColor = palette.stripeColor
    }

    companion object {
        private var nextPaletteIndex = 0
        /**
         * Each constant takes the counter's next value in declaration order, so paletteIndex1 is 1
         * and paletteIndex4 is 4, matching positions in the palette array.
         */
        private val paletteIndex0 = nextPaletteIndex++
        @JvmField
        val paletteIndex1 = nextPaletteIndex++
        private val paletteIndex2 = nextPaletteIndex++
        private val paletteIndex3 = nextPaletteIndex++
        @JvmField
        val paletteIndex4 = nextPaletteIndex++

        private val palettes = lazy {
            // Built on the first getPalettes call.
            arrayOf(
                ColorPair(0xD59A56, 0xC9772D),
                ColorPair(0x8A8A8A, 0x707070),
                ColorPair(0xDDDDDD, 0xAAAAAA),
                ColorPair(0xEEEEEE, -1),
                ColorPair(0x303030, -1)
            )
        }

        private fun getPalettes() = palettes.value
    }
}
