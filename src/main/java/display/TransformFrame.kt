package display

import gl.particles.Vector2

/**
 * A frame that places a bone or slot: its transform, the pivot it turns about, and the scale
 * offsets added on top; [timeline] keeps the transforms registered for this frame.
 */
class TransformFrame : Frame() {
    var visible = true
    val transform = Transform()
    val pivot = Vector2()
    val scaleOffset = Vector2()
    val timeline = TransformTimeline()
}
