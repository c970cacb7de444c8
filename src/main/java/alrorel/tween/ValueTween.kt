/*
 * Interpolates one float property between a start, read from the property at construction, and an
 * end that defaults to 1.
 */
package alrorel.tween

import core.Property

class ValueTween(w: Property<Float>) : TweenBase() {
    private val wrapper = w
    private var start = 0f
    private var end = 1f

    init {
        start = (wrapper.getValue() as Number).toFloat()
    }
    // Linear interpolation between start and end.
    override fun apply(t: Float) {
        // For example, start 10, end 20 and t 0.5 write 15.
        wrapper.setValue(start + (end - start) * t)
    }

    fun setEnd(value: Float) {
        if (end == value) return
        this.end = value
    }

    fun setStart(value: Float) {
        if (start == value) return
        this.start = value
    }

}
