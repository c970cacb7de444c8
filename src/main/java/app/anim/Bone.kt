package app.anim

import display.Transform
import display.TransformTimeline

/**
 * A bone of an armature: its name, the name of its parent bone, its length, whether it takes
 * its parent's rotation and scale, its rest [transform], and the transforms of its [timeline].
 */
open class Bone {
    var name: String? = null
    var parent: String? = null
    var length = 0
    var inheritRotation = true
    var inheritScale = true
    val transform = Transform()
    val timeline = TransformTimeline()
}
