package app.anim

import display.Transform

/**
 * Where a bone's timeline has brought it: the pose at the current key frame ([origin]), the change
 * from there to the next key frame ([delta]), and whether the two frames differ at all
 * ([hasOffset]). A slot blends origin + delta * progress.
 */
class BonePose {
    val origin = Transform()
    val delta = Transform()
    var hasOffset = false
}
