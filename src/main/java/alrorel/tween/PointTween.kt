/*
 * Animates an x/y pair of float properties by driving two ValueTween instances, one per axis, with
 * the same progress value t.
 */
package alrorel.tween

import core.Property

class PointTween(
    xw: Property<Float>,
    yw: Property<Float>
) : TweenBase() {

    private var xWrapper = ValueTween(xw)
    private var yWrapper = ValueTween(yw)

    override fun apply(t: Float) {
        xWrapper.update(t)
        yWrapper.update(t)
    }

    fun setEnd(x: Float, y: Float) {
        xWrapper.setEnd(x)
        yWrapper.setEnd(y)
    }

    fun setStart(x: Float, y: Float) {
        xWrapper.setStart(x)
        yWrapper.setStart(y)
    }

}
