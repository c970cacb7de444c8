package app.lights

import app.windows.WindowLightController
import rs.lib.mp.pixi.DisplayObject

class LightsAttachment (
    /**
     * Display object that these lights are attached to
     */
    val dob: DisplayObject,
    /**
     * Lights that belong to [dob]
     */
    val lights: WindowLightController
) {

    /**
     * Needs dob to already have a parent, or requireParent fails.
     */
    init {
        // lights are added to the parent of dob, right above it
        val parent = dob.requireParent()
        // Index plus one puts the lights right above dob. If dob is not found, indexOf gives -1
        // and the lights go in at 0.
        val index = parent.getChildren().indexOf(dob) + 1
        parent.addChildAt(lights, index)
        lights.x = dob.x
        lights.y = dob.y
        lights.name = "lights_" + dob.name
    }

    /**
     * Removes the lights from dob's current parent and then disposes them. Call this only while
     * dob still has that parent.
     */
    fun detach() {
        dob.requireParent().removeChild(lights)
        lights.dispose()
    }
}
