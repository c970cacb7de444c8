/*
 * Animates position and size together: four ValueTween instances, one per property, all receive
 * the same progress value in apply, so x, y, width and height move in step.
 */
package alrorel.tween

import core.Property

class RectTween(
    xw: Property<Float>,
    yw: Property<Float>,
    widthWrapper: Property<Float>,
    heightWrapper: Property<Float>
) : TweenBase() {

    private var xWrapper = ValueTween(xw)
    private var yWrapper = ValueTween(yw)
    private var widthWrapper = ValueTween(widthWrapper)
    private var heightWrapper = ValueTween(heightWrapper)


    override fun apply(t: Float) {
        xWrapper.update(t)
        yWrapper.update(t)
        widthWrapper.update(t)
        heightWrapper.update(t)
    }

    fun setEnd(x: Float, y: Float, width: Float, height: Float) {
        xWrapper.setEnd(x)
        yWrapper.setEnd(y)
        widthWrapper.setEnd(width)
        heightWrapper.setEnd(height)
    }

    /**
     * Each start defaults to its property's value when the tween is built; call this to override
     * it.
     */
    fun setStart(x: Float, y: Float, width: Float, height: Float) {
        xWrapper.setStart(x)
        yWrapper.setStart(y)
        widthWrapper.setStart(width)
        heightWrapper.setStart(height)
    }

}
