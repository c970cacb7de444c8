/*
 * Manages a ground layer that hides in winter, swaps a street sweeper for an AngelSprite child on
 * notable date 2, and tints the sweeper and base from the scene's ground and snow transforms.
 * updateAngel does all of this and runs at attach setup, on each day onChange event and on all- or
 * day-flagged updates; light-flagged updates only recolour through updateSweeperAndBase. The day
 * listener is added after the first update and removed at detach.
 */
package app.scene2

import landscape.LandscapeDelta
import landscape2.LandscapePart
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer

class SweeperLayer(path: String) : LandscapePart(path) {
    private var sweeper: DisplayObject? = null
    private var angel: LandscapePart? = null
    private var currentAngelKey: String? = null

    private val listener = object : ObjectEventListener<Any?> {
        override fun onEvent(o: Any?) {
            updateAngel()
        }
    }

    private fun updateAngel() {
        val dob = dob ?: throw IllegalStateException("Required value was null.")
        val isWinter = (context2.day.seasonId == "winter")
        dob.isVisible = !isWinter

        val angelNeeded = context2.day.isNotableDate(2)
        val requiredKey = if (angelNeeded) "angel" else null
        // The angel is rebuilt only when the key changes, so repeated updates keep the same
        // instance; the previous one is disposed before the new one is added.
        if (currentAngelKey != requiredKey) {
            currentAngelKey = requiredKey
            val newAngel = if (requiredKey == "angel") AngelSprite("angel") else null
            if (angel !== newAngel) {
                angel?.dispose3()
                angel = newAngel
                newAngel?.let { addChild2(it) }
            }
        }

        val sweeperChild = container.getChildByName("sweeper")
        sweeperChild.isVisible = !(context2.day.seasonId == "winter") && angel == null
        sweeper = sweeperChild
        updateSweeperAndBase()
    }

    private fun updateSweeperAndBase() {
        // Relies on updateAngel having set sweeper first.
        if (sweeper!!.isVisible) {
            applyGroundColor(sweeper)
        }
        applyGroundColor(container.getChildByNameOrNull("base"))
    }

    private fun applyGroundColor(target: DisplayObject?) {
        var currentTarget = target
        // A target with a "snow" child gets snow colouring there and ground colouring on its
        // "body" child; otherwise the target itself takes the ground transform.
        val snow = if (currentTarget is DisplayObjectContainer) currentTarget.getChildByNameOrNull("snow") else null
        if (snow != null) {
            val colorTransform = snow.requestColorTransform()
            context2.renderLayer(colorTransform, 225f, "snow")
            snow.applyColorTransform()
            currentTarget = (currentTarget as DisplayObjectContainer).getChildByNameOrNull("body")
        }
        val groundTarget = currentTarget!!
        val colorTransform = groundTarget.requestColorTransform()
        context2.renderLayer(colorTransform, 225f, "ground")
        groundTarget.applyColorTransform()
    }

    override fun onInit() {
        setPseudoZ(270f)
    }

    override fun onUpdate(delta: LandscapeDelta) {
        if (delta.all || delta.day) {
            updateAngel()
            return
        }
        if (delta.light) {
            updateSweeperAndBase()
        }
    }

    override fun onAttachSetup() {
        updateAngel()
        context2.day.onChange.add(listener)
    }

    override fun onDetach() {
        context2.day.onChange.remove(listener)
    }

    companion object {
    }
}
