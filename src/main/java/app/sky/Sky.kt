/*
 * Abstract base for skies that owns a SkyModel, created disabled, and forwards its change events
 * to onSkyModelDelta only while the sky is active; it disposes the model along with itself and can
 * size ContainerPart children to its bounds.
 */
package app.sky

import app.ui3.ContainerPart
import gradient.SkyModel
import landscape.LandscapeContext
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.ObjectEventListener

abstract class Sky(private val context: LandscapeContext): ContainerPart() {
    private var playing2 = false
    val skyModel: SkyModel = SkyModel(context).apply {
        this.enabled = false
    }


    private val skyModelListener = ObjectEventListener<DeltaEvent> { e ->
        onSkyModelDelta(e)
    }

    protected abstract fun onSkyModelDelta(delta: DeltaEvent)

    protected fun layoutChildren() {
        val children = getChildren()
        for (i in 0 .. children.lastIndex) {
            val child = children[i]
            if (child !is ContainerPart) continue
            child.setBounds(0f, 0f, width, height)
        }
    }

    override fun doDispose() {
        super.doDispose()
        skyModel.dispose()
    }

    override fun isActive(): Boolean = playing2

    override fun setActive(active: Boolean) {
        if (this.playing2 == active) return
        // playing2 changes before super.setActive, so anything reading isActive() during that call
        // already sees the new state; the early return keeps the listener from being added twice.
        this.playing2 = active
        super.setActive(active)
        if (active) {
            skyModel.changeEvent.addListener(skyModelListener)
        } else {
            skyModel.changeEvent.removeListener(skyModelListener)
        }
    }
}
