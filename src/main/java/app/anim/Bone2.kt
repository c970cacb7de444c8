package app.anim

import display.Transform
import rs.lib.mp.pixi.DisplayObjectContainer

/**
 * A bone of a playing armature: the runtime node that slots hang their displays on. It has a name,
 * its local [Transform], its parent in the bone tree, the pose its timeline has reached, and the
 * visible, active and enabled flags; [host] is the armature instance it belongs to.
 */
open class Bone2 {
    private var name: String? = null
    private var enabled = false
    private var disposed = false
    private val transform = Transform()
    private var parentBone: Bone2? = null
    private var timeline: BonePose? = null

    open var host: ArmatureInstance? = null

    fun getName(): String? = name

    fun setName(value: String?) {
        name = value
    }

    var isActive = false

    fun isEnabled(): Boolean = enabled

    fun setEnabled(value: Boolean) {
        enabled = value
    }

    /** Hiding a bone hides the slots that hang on it. */
    open var isVisible: Boolean = true
        set(value) {
            if (field == value) return
            field = value
            for (slot in getDisplays()) slot.updateVisibility(true)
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
    /** Which of the bone's slots is shown; the display calls below go to that slot. */
    var displayIndex = 0

    /** The slots hung on this bone in its host, in the order they were added. */
    fun getDisplays(): List<DisplayObject> {
        val h = host ?: return emptyList()
        return h.slots.filter { it is DisplayObject && it.getParentBone() === this }.map { it as DisplayObject }
    }

    /** The slot at [displayIndex], or null when the bone has none there. */
    fun getSlot(): DisplayObject? = getDisplays().getOrNull(displayIndex)

    /** The shown slot's display, the parent that named parts are added under. */
    fun getDefaultParent(): Any? = getSlot()?.display

    /** Adds the named part to the shown slot and tints it with [color]. */
    fun setDisplayAt(name: String, color: Int): rs.lib.mp.pixi.DisplayObject? = getSlot()?.setChildColor(name, color)

    /** Adds the named part to the shown slot and gives it the light tint [color]. */
    fun getDisplayAt(name: String, color: Int): rs.lib.mp.pixi.DisplayObject? {
        val d = getSlot()?.findDisplayChild(name) ?: return null
        d.setColorLight(color)
        return d
    }

    /** Adds the named part under [container] (the slot's display when null), tinted with [color]. */
    fun insertDisplay(container: DisplayObjectContainer?, name: String, color: Int): rs.lib.mp.pixi.DisplayObject? =
        getSlot()?.setChildColorIn(container, name, color)

    /** Adds the named part under [container] (the slot's display when null) with the light tint [color]. */
    fun createDisplayAt(container: DisplayObjectContainer?, name: String, color: Int): rs.lib.mp.pixi.DisplayObject? {
        val d = getSlot()?.addChildByName(container, name) ?: return null
        d.setColorLight(color)
        return d
    }

    /** Adds the named part under [container] (the slot's display when null), untinted. */
    fun createDisplay(container: DisplayObjectContainer?, name: String): rs.lib.mp.pixi.DisplayObject? =
        getSlot()?.addChildByName(container, name)

    /** Adds the named part, built whole, to the shown slot; null when the slot has no such part. */
    fun findDisplay(name: String): rs.lib.mp.pixi.DisplayObject? = getSlot()?.findDisplayChild(name)

    /** Adds the named part as a container that later parts can be added under (see [insertDisplay]). */
    fun getDisplayByPath(name: String): rs.lib.mp.pixi.DisplayObject? = getSlot()?.createChild(name)

    /** Like [findDisplay], but throws when the part is missing. */
    fun requireDisplay(name: String): rs.lib.mp.pixi.DisplayObject =
        findDisplay(name) ?: error("Display not found: $name in bone ${getName()}")

    /** The shown slot's data for the named part, or null when the slot has no such part. */
    fun getDisplayData(name: String): Any? = getSlot()?.findHolder(name)
}
