/*
 * Creates dog armatures mirrored horizontally. For the "Profile" armature it tints the body and
 * the twelve leg parts with a color picked once from a two-entry palette. resolveColorIndex has to
 * run before "Profile" is created, because otherwise setColorLight receives -1.
 */
package dog

import app.anim.ArmatureFactory
import app.anim.ArmatureInstance
import app.random.RandomUtils
import app.walk.CreatureBody
import rs.lib.mp.pixi.DisplayObject

class DogBody(dog: Dog, armatureFactory: ArmatureFactory) : CreatureBody(dog, armatureFactory) {
    override fun createArmature(name: String): ArmatureInstance {
        val dob = requireArmatureFactory().create(name)
        val display = dob.display
        // Negating the scale mirrors the armature, for example from 1 to -1.
        display.scaleX = display.scaleX * -1
        if (name == "Profile") {
            colorizeParts(dob)
        }
        return dob
    }

    @JvmField
    var colorIndex: Int = -1

    private fun colorizeParts(armature: ArmatureInstance) {
        val names = arrayOf(
            "BodyAll",
            "L11",
            "L12",
            "L13",
            "L21",
            "L22",
            "L23",
            "L31",
            "L32",
            "L33",
            "L41",
            "L42",
            "L43"
        )
        for (name in names) {
            colorizePart(armature, name)
        }
    }

    private fun colorizePart(armature: ArmatureInstance, name: String) {
        val bone = armature.requireBone(name)
        // The !! throws if the bone has no default parent.
        val display = (bone.getDefaultParent() as DisplayObject?)!!
        display.setColorLight(colorIndex)
    }

    fun resolveColorIndex() {
        // Once chosen the color stays fixed, so later calls keep the same index.
        if (colorIndex == -1) {
            colorIndex = RandomUtils.randomElement(colors).value
        }
    }

    companion object {
        private val colors: Array<PaletteColor>
            get() = colorPalette.value

        /**
         * The palette is built on first access and reused after that.
         */
        private val colorPalette = lazy {
            val list = ArrayList<PaletteColor>()
            list.add(PaletteColor(0xeeeeee))
            list.add(PaletteColor(0x303030))
            list.toTypedArray()
        }

        private val evenId: Int
        private var instanceCount = 0
        private val oddId: Int

        /**
         * The initializers run in order: instanceCount starts at 0, so evenId becomes 0, oddId
         * becomes 1, and instanceCount ends at 2.
         */
        init {
            evenId = instanceCount++
            oddId = instanceCount++
        }
    }
}
