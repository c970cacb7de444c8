package display

import gl.particles.Vector2

/**
 * The timeline of one bone in an animation: its transform frames, and the [position] of the
 * bone's pivot.
 */
class BoneTimelineData : TransformTimeline() {
    var name: String? = null
    val position = Vector2()

    /** The transform the timeline starts from, added to every frame's transform. */
    val origin = Transform()

    fun addFrame(frame: TransformFrame) {
        addEntry(frame)
    }
}
