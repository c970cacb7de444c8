/*
 * Shows a PumpkinActor only while the day is notable date 1, the context is visible and the season
 * is not winter. It adds the actor when that condition turns true, and removes and disposes it
 * when the condition turns false or the part detaches. isShown records the state, so these run
 * only on transitions and removePumpkin never meets an unset pumpkin.
 */
package app.actor

import landscape.LandscapeDelta
import landscape2.LandscapePart
import random.RandomSource
import kotlin.math.PI

class SeasonalPumpkin(distance: Float, id: String? = "pumpkin", parentId: String? = null) : LandscapePart(id, parentId) {
    private lateinit var pumpkin: PumpkinActor
    @JvmField
    var posX = 100f
    @JvmField
    var posY = 100f
    @JvmField
    var scaleJitter = 0f
    @JvmField
    var pumpkinScale = 0f
    private var isShown = false
    private var rotation = Float.NaN

    init {
        pseudoZ = distance
        scale4 = distance
    }

    private fun addPumpkin() {
        pumpkin = PumpkinActor(requiredContext)
        pumpkin.setDistanceMeters(pseudoZ)
        val s = scaleFactor
        pumpkin.worldX = posX * s
        pumpkin.worldY = posY * s
        // Scale varies randomly within plus or minus scaleJitter around 1, then is multiplied by
        // scaleFactor and pumpkinScale.
        pumpkin.scale = ((1 + scaleJitter * (RandomSource.instance.nextDouble() - 0.5) * 2) * s * pumpkinScale).toFloat()
        // Unless rotation holds a number, a random angle within plus or minus 10 degrees is used,
        // converted to radians.
        pumpkin.rotation = (
            if (rotation.isNaN())
                (10 * (RandomSource.instance.nextDouble() - 0.5) * 2 * PI / 180).toFloat()
            else
                rotation
        )
        container.addChild(pumpkin)
    }

    private fun removePumpkin() {
        container.removeChild(pumpkin)
        pumpkin.dispose()
    }

    private fun updateVisibility() {
        val c = context2
        val seasonId = c.getDay().seasonId
        val show = c.getDay().isNotableDate(1) && c.isVisible() && seasonId != "winter"
        if (isShown != show) {
            isShown = show
            if (show) {
                addPumpkin()
            } else {
                removePumpkin()
            }
        }
    }

    override fun onUpdate(delta: LandscapeDelta) {
        // Only whole or day changes can alter the visibility condition.
        if (!delta.all && !delta.day) return
        updateVisibility()
    }

    override fun onAttachSetup() {
        updateVisibility()
    }

    override fun onDetach() {
        if (isShown) {
            isShown = false
            removePumpkin()
        }
    }
}
