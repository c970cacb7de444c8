package app.man.script

import random.RandomSource
import app.street.creature.CreatureContext

class Boy(creatureContext: CreatureContext): Man(creatureContext) {

    init {
        val context = creatureContext.armatureFactoryCollection
        val factory = context.getArmatureFactory("boy")
        factory.useFlatBuffers = true
        attachBody(BoyAppearance(this, factory))
        scaleOffset = 16f
    }

    override fun resetMovement() {
        // Head and body scales are fixed sizes divided by scaleBase, so they track the base size.
        sizeFactor = 15.6f / baseScale
        depthFactor = 40f / baseScale
        val factor =  sizeFactor
        val scale = TextScaleCurves.instance.scaleLarge(scaleOffset)
        this.scale = factor * scale
        super.resetMovement()
        // Random offset is up to 10 across and up to 15 times the size factor down.
        setStepPhases(RandomSource.nextFloat() * 10, RandomSource.nextFloat() * 15 * sizeFactor)
    }
}
