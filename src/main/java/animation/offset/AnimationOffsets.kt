package animation.offset

import display.AnimationData
import display.Armature
import display.BoneTimelineData
import display.TransformFrame

/**
 * Turns the frames of a parsed animation into offsets from the rest pose of their bones, the form
 * the runtime adds onto each bone: position and skew become differences from the bone's rest
 * transform (skew wrapped into -π..π), scale becomes a ratio to the rest scale, since the runtime
 * multiplies scales and adds the other values.
 */
object AnimationOffsets {

    /**
     * Each bone timeline of [animationData] named after a bone of [armatureData] is made relative
     * to that bone; timelines without a bone keep their values. With [addFrames], a bone that the
     * animation does not move gets a timeline of one frame at its rest pose over the whole
     * animation, so every bone is driven by every animation.
     */
    fun applyArmatureOffset(animationData: AnimationData, armatureData: Armature, addFrames: Boolean) {
        for (bone in armatureData.bones) {
            val rest = bone.transform
            val timeline = animationData.findTask(bone.name)
            if (timeline == null) {
                if (addFrames) animationData.addTask(restTimeline(bone.name, animationData.duration))
                continue
            }
            for (frame in timeline.frames) {
                if (frame !is TransformFrame) continue
                val t = frame.transform
                t.x -= rest.x
                t.y -= rest.y
                t.skewX -= rest.skewX
                t.skewY -= rest.skewY
                // A rest scale of 0 would make every ratio infinite; such a bone keeps its frame scale.
                if (rest.scaleX != 0f) t.scaleX /= rest.scaleX
                if (rest.scaleY != 0f) t.scaleY /= rest.scaleY
                t.normalize()
            }
        }
    }

    private fun restTimeline(name: String?, duration: Int): BoneTimelineData {
        val timeline = BoneTimelineData()
        timeline.name = name
        timeline.duration = duration
        val frame = TransformFrame()
        frame.position = 0
        frame.duration = duration
        // The frame's transform is the identity offset: no move, no turn, scale 1.
        frame.timeline.addTransform(frame.transform)
        timeline.addFrame(frame)
        return timeline
    }
}
