package app.man.script

import random.RandomSource
import app.street.creature.CreatureContext

class Boy(creatureContext: CreatureContext): Man(creatureContext) {

    init {
        val context = creatureContext.armatures()
        val factory = context.factory("boy")
        factory.useFlatBuffers = true
        appearance = BoyAppearance(this, factory)
        scaleOffset = 16f
    }

    override fun resetMovement() {
        // Head and body scales are fixed sizes divided by scaleBase, so they track the base size.
        headScale = 15.6f / scaleBase
        bodyScale = 40f / scaleBase
        val factor =  sizeFactor
        val scale = TextScaleCurves.instance.scaleLarge(scaleOffset)
        scale = factor * scale
        super.resetMovement()
        // Random offset is up to 10 across and up to 15 times the size factor down.
        setOffset(RandomSource.nextFloat() * 10, RandomSource.nextFloat() * 15 * sizeFactor)
    }
}
