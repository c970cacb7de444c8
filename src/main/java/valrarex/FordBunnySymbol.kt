/*
 * A car actor that carries three egg-hunt eggs, drawn as egg1 to egg3 inside its body clip. The
 * constructor binds three eggs from context.eggHunt. ensureSizeSet paints each drawn egg at
 * random. doStageAdded shows or hides them from the found state. A tap marks every bound egg found
 * and hides the drawn ones, so a car whose eggs were found stays empty when it is added to the
 * stage again.
 */
package valrarex

import app.random.RandomUtils
import random.RandomSource
import app.street.StreetLife
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.PixiEvent
import yo.lib.mp.model.landscape.eggHunt.Egg

class FordBunnySymbol(streetLife: StreetLife) : CarActor(streetLife, "FordBunnySymbol") {
    companion object {
        private val eggColors: IntArray = intArrayOf(0x4E9AC6, 0x5674E3, 0x9F6BA4, 0x73B56A, 0x53984F, 0xFF8468, 0xBB5752, 0xCA8FB4)
    }

    private val eggs: Array<Egg>

    init {
        setBaseScale(140.0f)
        setWheelScale(14.1f)
        addHeadLight(61f, -35f)
        colorIndex = RandomUtils.randomElementOf(JsonErrorMapper.colors)
        symbolNames = arrayOf("entertainer-01", "entertainer-02", "entertainer-03")
        val egghunt = context.eggHunt
        eggs =  arrayOf(egghunt.getEgg(8), egghunt.getEgg(9), egghunt.getEgg(10))
    }

    private fun setEggsVisible(value: Boolean) {
        (0 until 3).forEach { i ->
            val body = this.container.getChildByName("body") as DisplayObjectContainer
            val egg = body.getChildByName("egg${i+1}") as DisplayObjectContainer
            egg.isVisible = value
        }
    }

    override fun ensureSizeSet() {
        super.ensureSizeSet()
        (0 until 3).forEach { i ->
            var color1 = RandomUtils.randomElementOf(eggColors)
            val rnd = RandomSource.Default
            // Each roll is independent: for example, when both this and the roll below hit, the
            // colour layer ends at 0xFFFFFF and the spots take 0xDFC200.
            if (rnd.nextDouble() < 0.1) {
                color1 = 0xDFC200
            }
            var color2 = 0xEEEEEE
            // Occasionally swap to a white egg with colored spots
            if (rnd.nextDouble() < 0.1) {
                color2 = color1
                color1 = 0xFFFFFF
            }
            val body = this.container.getChildByName("body") as DisplayObjectContainer
            val egg = body.getChildByName("egg${i+1}") as DisplayObjectContainer
            egg.getChildByName("colorLayer").setColorLight(color1)
            egg.getChildByName("spots").color = color2
        }
    }

    override fun doStageAdded() {
        super.doStageAdded()
        // Only the first egg's found flag is read; doTap sets all three together, so that one flag
        // stands for the whole set.
        this.setEggsVisible(!this.eggs[0].isFound)
    }

    override fun doTap(e: PixiEvent) {
        super.doTap(e)
        eggs.forEachIndexed { i, _ ->
            eggs[i].isFound = true
        }
        this.setEggsVisible(false)
    }
}
