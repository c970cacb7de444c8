/*
 * Base for parts drawn inside a Sky: it reaches the model and landscape context through the owning
 * sky and, like Sky, can stretch ContainerPart children to its own bounds.
 */
package app.sky

import app.ui3.ContainerPart
import gradient.SkyModel
import landscape.LandscapeContext
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.ObjectEventListener

/**
 * Base class for contents of Sky part of the landscape.
 * Manages part's play and skyModel listener depending on playing state.
 */
abstract class SkyPart(protected var sky: Sky): ContainerPart() {
    private var playing = false

    protected open fun onSkyModelDelta(e: DeltaEvent) {}

    val context: LandscapeContext
        get() = skyModel.landscapeContext

    /**
     * Read through sky on each access, so it follows whatever sky holds at that moment.
     */
    val skyModel: SkyModel
        get() = sky.skyModel

    protected fun layoutChildren() {
        val children = getChildren()
        for (i in 0 .. children.lastIndex) {
            val child = children[i]
            if (child !is ContainerPart) continue
            child.setBounds(0f, 0f, width, height)
        }
    }

    private val skyModelListener = ObjectEventListener<DeltaEvent> { e ->
        onSkyModelDelta(e)
    }

    override fun isActive(): Boolean {
        return super.isActive()
    }

    override fun setActive(active: Boolean) {
        // The playing guard keeps repeated calls from adding the listener twice; unlike Sky,
        // isActive still comes from super.
        if (playing == active) return
        super.setActive(active)
        playing = active
        if (active) {
            skyModel.changeEvent.addListener(skyModelListener)
        } else {
            skyModel.changeEvent.removeListener(skyModelListener)
        }
    }
}
