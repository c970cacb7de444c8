package geometry

import color.ColorTransform

/**
 * A fresh scratch vector of the stage: an 8-float color transform (multipliers, then offsets),
 * starting as the identity, that callers fill before each use.
 */
fun createVector(): FloatArray = ColorTransform.create()
