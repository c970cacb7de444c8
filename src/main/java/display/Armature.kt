package display

import app.anim.Bone

/**
 * An armature as read from its file: the bones, the slots that hang displays on them, the skin
 * that fills the slots, and the animations.
 */
class Armature {
    var name: String? = null
    val bones = ArrayList<Bone>()
    val slots = ArrayList<DisplayItem>()
    var skin: DisplayItemList? = null
    val animations = ArrayList<AnimationData>()

    fun addBone(bone: Bone) {
        bones.add(bone)
    }

    fun addSlot(slot: DisplayItem) {
        slots.add(slot)
    }

    fun addAnimation(animation: AnimationData) {
        animations.add(animation)
    }

    fun findBone(name: String?): Bone? = bones.firstOrNull { it.name == name }

    fun findAnimation(name: String?): AnimationData? = animations.firstOrNull { it.name == name }

    /** Resets every animation and drops all the parts. */
    fun dispose() {
        for (animation in animations) {
            animation.reset()
        }
        animations.clear()
        bones.clear()
        slots.clear()
        skin = null
    }
}
