package display

import gl.particles.Vector2

/**
 * The timeline of one bone in an animation: its transform frames, and the [position] of the
 * bone's pivot.
 */
class BoneTimelineData : TransformTimeline() {
    var name: String? = null
    val position = Vector2()

    fun addFrame(frame: TransformFrame) {
        addEntry(frame)
    }
}
