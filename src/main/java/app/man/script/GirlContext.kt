/*
 * Builds a girl from the girl armature factory, switched to flat buffers before the body is made,
 * with a scale offset of 16. resetMovement derives size, depth and speed from speedFactor and
 * scaleOffset before the base reset, then sets a velocity scaled by screen density.
 */
package app.man.script

import app.flags.AppBuildInfo
import app.street.creature.CreatureContext

class GirlContext(creatureContext: CreatureContext) : Man(creatureContext) {
    init {
        val armatureFactory = creatureContext.armatureFactoryCollection.getArmatureFactory("girl")
        armatureFactory.useFlatBuffers = true
        this.attachBody(GirlBody(this, armatureFactory))
        this.scaleOffset = 16f
    }

    override fun resetMovement() {
        sizeFactor = 15.6f / speedFactor
        depthFactor = 40f / speedFactor
        speed = baseSpeed * TextScaleCurves.instance.scaleLarge(scaleOffset)
        super.resetMovement()
        setVelocity(
            AppBuildInfo.density * 10, AppBuildInfo.density * 15 * this.baseSpeed
        )
    }
}
