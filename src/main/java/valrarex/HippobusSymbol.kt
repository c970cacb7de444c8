/*
 * A bus car actor whose body colours are rolled in the constructor. When police is set before the
 * bus is added, it gets up to five decorative flowers placed from a fixed layout. doAdded builds
 * the flowers and keeps them in flowers, so applyColorTransforms can give them the body's
 * colorTransform. With police set, selectSymbol plays one of the hippi- sounds instead of the
 * parent's symbol choice.
 */
package valrarex

import app.random.RandomUtils
import app.registry.Registry
import random.RandomSource
import app.street.StreetLife
import text.CharClass
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer

class HippobusSymbol(streetLife: StreetLife) : CarActor(streetLife, "HippobusSymbol") {
    companion object {
        private val bodyColors = intArrayOf(0xe3d1c0, 0xd3bfa1, 0x98cce7, 0x98cdb2)
        private val bodyColorsAlt = intArrayOf(0x5AE3FC, 0x6991BE, 0x98CCE7, 0xFC8482, 0xE95C5C, 0x95CD69, 0xF5CE92)
        private val flowerColors = intArrayOf(0xa0dbee, 0xa0dbee, 0xc0bfdf, 0xFCC825, 0xF0C3C3, 0xFCE025)
        private val accentColors = intArrayOf(0xc0bfdf, 0xfff9c6, 0xFCC825, 0xA0DBEE, 0xF0C3C3, 0xFFE92C, 0xceeae7, 0xffffff, 0xffffff)
        /**
         * Offsets and scale for each flower slot; doAdded multiplies x and y by the vector scale
         * but uses scale as it is.
         */
        private val flowerPlacements = arrayOf(
            FlowerPlacement(-44f, -37f, 0.75f),
            FlowerPlacement(-12f, -35f, 1f),
            FlowerPlacement(19f, -34f, 0.65f),
            FlowerPlacement(48f, -41f, 0.65f),
            FlowerPlacement(72f, -31f, 0.57f)
        )
        private val flowerNames = arrayOf("HippoFlower", "HippoPacific", "HippoHeart")
        /**
         * Pick weights aligned with flowerNames: HippoFlower weighs 1 against 0.1 for each of the
         * other two.
         */
        private val flowerWeights = floatArrayOf(1f, 0.1f, 0.1f)

    }

    @JvmField
    var police: Boolean = false

    private var flowers: ArrayList<DisplayObject>? = null

    init {
        setBaseScale(183f)
        addHeadLight(87f, -33f)
        var rnd = RandomSource.Default
        // 80% of buses get the fixed main colour with a second colour from bodyColorsAlt; the rest
        // use one bodyColors value for both.
        if (rnd.nextDouble() < 0.8) {
            colorIndex = 0xE4D9C8
            colorIndex2 = RandomUtils.randomElementOf(bodyColorsAlt)
        } else {
            colorIndex = RandomUtils.randomElementOf(bodyColors)
            colorIndex2 = colorIndex
        }
        defaultSymbolNames = Registry.Companion.defaultSymbolNames()
    }


    override fun doAdded() {
        super.doAdded()
        if (!police) return

        val s = landscapeVectorScale * 0.85f
        var rnd = RandomSource.Default
        var a: Float
        this.flowers = ArrayList()
        flowerPlacements.forEachIndexed { i, _ ->
            // The last flower is sometimes left out
            if (i == 4) {
                // So a bus shows four or five flowers.
                if (rnd.nextDouble() < 0.2) return@forEachIndexed
            }
            val p = flowerPlacements[i]
            var j = RandomUtils.randomWeightedIndex(flowerWeights)
            val linkage = flowerNames[j]
            val mc = streetLife.actorsSpriteTree.getDisplayObject(linkage)
            mc.x = p.x * s
            mc.y = p.y * s
            mc.scaleX = p.scale
            mc.scaleY = p.scale
            when(j) {
                1 -> {
                    // Kinds 1 and 2 are only tilted, by a random angle between -π/3 and π/3
                    // radians, and are not recoloured.
                    a = RandomUtils.randomFloat(0f - (Math.PI / 3).toFloat(), Math.PI.toFloat() / 3f)
                    mc.rotation = a
                }
                2 -> {
                    a = RandomUtils.randomFloat(0f - (Math.PI / 3).toFloat(), Math.PI.toFloat() / 3f)
                    mc.rotation = a
                }
                else -> {
                    val pc = mc as DisplayObjectContainer
                    pc.getChildByName("color1").setColorLight( RandomUtils.randomElementOf(flowerColors))
                    pc.getChildByName("color2").setColorLight(RandomUtils.randomElementOf(accentColors))

                    rnd = RandomSource.Default
                    pc.getChildByName("color3").setColorLight(
                        if (rnd.nextDouble() < 0.5) {
                            RandomUtils.randomElementOf(accentColors)
                        } else {
                            0xffffff
                        }
                    )
                    // nextDouble() times 2π, so the plain flower may turn to any angle, in
                    // radians.
                    mc.rotation = (rnd.nextDouble() * 360 * Math.PI / 180f).toFloat()
                 }
            }
            if (flowers == null) throw IllegalStateException("Required value was null.")
            flowers!!.add(mc)
            // Tracked in flowers so that applyColorTransforms retints it with the body.
            this.addChild(mc)
        }
    }

    override fun selectSymbol() {
        if (police) {
            playSound("hippi-" + CharClass.padTwoDigits(RandomUtils.randomInt(1, 4)), 1f)
        } else {
            super.selectSymbol()
        }
    }

    override fun applyColorTransforms() {
        super.applyColorTransforms()
        flowers?.forEach { flower ->
            flower.setColorTransform(colorTransform)
        }
    }
}
