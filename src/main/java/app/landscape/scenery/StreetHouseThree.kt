/*
 * Builds a street building with a door and two tappable decorations. onInit runs the base setup
 * first, then adds a cock sprite and a scissors sprite with square hit areas. Their change events
 * go through the listener fields to onCockTap and onScissorsTap, which forward to the
 * StationLandscape. addWidgets adds three layers and puts the door on the third.
 */
package app.landscape.scenery

import app.landscape.widgets.DecorSprite
import gl.particles.Vector2
import interior.BuildingBase
import interior.Door
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.PixiEvent
import rs.lib.mp.pixi.Rectangle

class StreetHouseThree(path: String, pseudoZ: Float) : BuildingBase(path, pseudoZ) {
    lateinit var door: Door
    private val cockListener = object : ObjectEventListener<PixiEvent> {
        override fun onEvent(value: PixiEvent) {
            onCockTap()
        }
    }
    private val scissorsListener = object : ObjectEventListener<PixiEvent> {
        override fun onEvent(value: PixiEvent) {
            onScissorsTap()
        }
    }

    protected override fun onInit() {
        super.onInit()
        val cock = DecorSprite("cock", pseudoZ)
        cock.interactive = true
        // The hit squares are centred on each sprite. With scaleFactor 0.5 the radius is 50, so
        // the rect is (-25, -25, 50, 50).
        val radius = 100 * scaleFactor
        cock.hitRect = Rectangle(-radius / 2, -radius / 2, radius, radius)
        cock.changeEvent.add(cockListener)
        addChild2(cock)
        val scissorsGlass = DecorSprite("scissors", pseudoZ)
        scissorsGlass.interactive = true
        scissorsGlass.hitRect = Rectangle(-radius / 2, -radius / 2, radius, radius)
        scissorsGlass.changeEvent.add(scissorsListener)
        addChild2(scissorsGlass)
    }

    protected override fun addWidgets() {
        val lib = requireHost().layersBuilder()
        lib.addPlainWindow("w1")
        lib.addWindow("w2")
        val doorLayer = lib.addPlainWindow("w3") // door layer
        door = Door(doorLayer)
        door.openSound = "door_open-03"
        door.closeSound = "door_close-03"
        door.enterScreenPoint = Vector2(383f * scaleFactor, 1154f * scaleFactor)
        door.slideRange = 8
        door.frontDoorAnimation.setMaxAngle(90f)
        door.frontDoorAnimation.setMode(1)
        doorLayer.addChild(door)
    }

    /**
     * The landscape must be a StationLandscape, or this cast throws ClassCastException;
     * onScissorsTap has the same requirement.
     */
    private fun onCockTap() {
        (landscape as StationLandscape).onCockTap()
    }

    private fun onScissorsTap() {
        (landscape as StationLandscape).onScissorsTap()
    }
}
