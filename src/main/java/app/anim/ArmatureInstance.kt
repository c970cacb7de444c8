package app.anim

import app.animation.AnimationController
import display.Armature
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher3
import rs.lib.mp.pixi.DisplayObjectContainer

/**
 * One live copy of an armature made by an [ArmatureFactory]: the armature's bones, the container
 * its slots draw into, and the slots registered with it. Sends "loopComplete" and other animation
 * events to the listeners added through [addEventListener].
 */
class ArmatureInstance(val data: Armature) : EventDispatcher3() {
    val name: String? get() = data.name

    /** The runtime bones, one for each of the armature's bones, in the armature's order. */
    val bones: List<Bone2> get() = data.bones.mapNotNull { findRuntimeBone(it.name) }

    private val container = DisplayObjectContainer()

    @get:JvmName("displayValue")
    val display: DisplayObjectContainer get() = container

    /** The slots hosted by this armature, in the order they were added. */
    val slots = ArrayList<Any>()

    /** Time advanced so far, in the units the caller passes to [advanceTime]. */
    var time = 0f
        private set

    fun getDisplay(): DisplayObjectContainer = container

    /** The runtime bone of that name (see [findRuntimeBone]). */
    fun findBone(name: String?): Bone2? = findRuntimeBone(name)

    /** Throws when the armature has no bone of that name. */
    fun requireBone(name: String): Bone2 = findBone(name) ?: error("Bone not found: $name")

    private val runtimeBones = HashMap<String, Bone2>()

    /** Plays this armature's animations (see [advanceTime]). */
    val animator = AnimationController(this)

    /** Animation events raised during one [advanceTime], sent to the listeners at its end. */
    val pendingEvents = ArrayList<Event>()

    init {
        animator.setAnimationDataList(data.animations)
    }

    fun getAnimationState(): AnimationController = animator

    /**
     * The runtime bone of that name, made on first use from the armature's bone: it starts at the
     * bone's rest transform and hangs on the runtime bone of the parent. Null when there is no such bone.
     */
    fun findRuntimeBone(name: String?): Bone2? {
        if (name == null) return null
        runtimeBones[name]?.let { return it }
        val bone = data.findBone(name) ?: return null
        val runtime = Bone2()
        runtime.setName(name)
        runtime.getTransform().copyFrom(bone.transform)
        runtime.host = this
        runtimeBones[name] = runtime
        runtime.setParentBone(findRuntimeBone(bone.parent))
        return runtime
    }

    /** Poses the slots that hang on [bone] at [progress] of its current frame. */
    fun updateSlots(bone: Bone2, progress: Float) {
        for (slot in ArrayList(slots)) {
            if (slot is DisplayObject && slot.getParentBone() === bone) slot.updateTransform(progress)
        }
    }

    fun addSlot(slot: Any) {
        if (!slots.contains(slot)) slots.add(slot)
    }

    fun removeSlot(slot: Any) {
        slots.remove(slot)
    }

    /** Advances by [dt] seconds: the animator plays on, then the events it raised are sent. */
    fun advanceTime(dt: Float) {
        time += dt
        animator.advanceTime((dt * 1000).toLong())
        if (pendingEvents.isEmpty()) return
        val events = ArrayList(pendingEvents)
        pendingEvents.clear()
        for (e in events) dispatchEvent(e)
    }

    fun dispose() {
        animator.stop()
        for (b in runtimeBones.values) b.dispose()
        runtimeBones.clear()
        slots.clear()
        container.removeChildren()
    }
}
