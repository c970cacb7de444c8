package app.anim

import display.Armature
import rs.lib.mp.event.EventDispatcher3
import rs.lib.mp.pixi.DisplayObjectContainer

/**
 * One live copy of an armature made by an [ArmatureFactory]: the armature's bones, the container
 * its slots draw into, and the slots registered with it. Sends "loopComplete" and other animation
 * events to the listeners added through [addEventListener].
 */
class ArmatureInstance(val data: Armature) : EventDispatcher3() {
    val name: String? get() = data.name

    val bones: List<Bone> get() = data.bones

    private val container = DisplayObjectContainer()

    @get:JvmName("displayValue")
    val display: DisplayObjectContainer get() = container

    /** The slots hosted by this armature, in the order they were added. */
    val slots = ArrayList<Any>()

    /** Time advanced so far, in the units the caller passes to [advanceTime]. */
    var time = 0f
        private set

    fun getDisplay(): DisplayObjectContainer = container

    fun findBone(name: String?): Bone? = data.findBone(name)

    /** Throws when the armature has no bone of that name. */
    fun requireBone(name: String): Bone = findBone(name) ?: error("Bone not found: $name")

    fun addSlot(slot: Any) {
        if (!slots.contains(slot)) slots.add(slot)
    }

    fun removeSlot(slot: Any) {
        slots.remove(slot)
    }

    fun advanceTime(dt: Float) {
        time += dt
    }

    fun dispose() {
        slots.clear()
        container.removeChildren()
    }
}
