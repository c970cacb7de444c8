/*
 * Base for one car of a Train. It holds a length that Train.addVan reads to place it, and it
 * re-flips its mirrored art when it is added and whenever the train changes direction. Vans take
 * no input themselves; Train forwards motion events to them.
 */
package app.train

import app.landscape3.WheelActor
import landscape2.LandscapeView3
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer

public abstract class TrainVan(
    public val train: Train,
    landscapeView: LandscapeView3,
    dob: DisplayObject
) : WheelActor(landscapeView, dob) {
    private var _length: Float = 0f
    public val length: Float
        get() = _length
    /** Shadow and reflection art of the van, when its builder adds them; they take the van's colour transform. */
    var shadowDob: DisplayObject? = null
    var reflectionDob: DisplayObject? = null

    init {
        isInteractive = false
    }

    /**
     * Walks the whole display tree. Each child tagged "mirror" gets a scaleX of minus the train's
     * directionSign, so a sign of 1 gives -1.
     */
    private fun flipMirrors (parent: DisplayObjectContainer) {
        val children = parent.getChildren()
        for (item in children) {
            if (item.data == "mirror") {
                item.scaleX = -train.directionSign.toFloat()
            }
            if (item is DisplayObjectContainer) {
                flipMirrors(item)
            }
        }
    }

    public fun setLength (value: Float) {
        _length = value
    }

    public fun updateMirrors () {
        flipMirrors(container)
    }

    public fun applyDirection () {
        flipMirrors(container)
    }
}
