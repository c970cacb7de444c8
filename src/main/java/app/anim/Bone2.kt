package app.anim

import display.Transform

/**
 * A bone of a playing armature: the runtime node that slots hang their displays on. It has a name,
 * its local [Transform], its parent in the bone tree, the pose its timeline has reached, and the
 * visible, active and enabled flags; [host] is the armature instance it belongs to.
 */
open class Bone2 {
    private var name: String? = null
    private var active = false
    private var enabled = false
    private var visible = true
    private var disposed = false
    private val transform = Transform()
    private var parentBone: Bone2? = null
    private var timeline: BonePose? = null

    open var host: ArmatureInstance? = null

    fun getName(): String? = name

    fun setName(value: String?) {
        name = value
    }

    fun isActive(): Boolean = active

    fun setActive(value: Boolean) {
        active = value
    }

    fun isEnabled(): Boolean = enabled

    fun setEnabled(value: Boolean) {
        enabled = value
    }

    open fun isVisible(): Boolean = visible

    open fun setVisible(visible: Boolean) {
        this.visible = visible
    }

    /** The bone's own transform, relative to its parent bone. */
    fun getTransform(): Transform = transform

    fun getParentBone(): Bone2? = parentBone

    fun setParentBone(bone: Bone2?) {
        parentBone = bone
    }

    /** The pose that the playing animation has given this bone; null while no animation drives it. */
    fun getTimeline(): BonePose? = timeline

    fun setTimeline(pose: BonePose?) {
        timeline = pose
    }

    fun isDisposed(): Boolean = disposed

    /** Leaves the host and the bone tree; a disposed bone is not used again. */
    open fun dispose() {
        if (disposed) return
        disposed = true
        host = null
        parentBone = null
        timeline = null
    }
}
