package display

/**
 * The display timeline of one slot in an animation: keyframes that pick and hide its displays.
 */
class BoneTimeline : TransformTimeline() {
    var name: String? = null

    fun addKeyframe(keyframe: Keyframe) {
        addEntry(keyframe)
    }
}
