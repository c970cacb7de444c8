package alrorel.tween

/**
 * Base of the alrorel tweens: one progress value, from 0 (start) to 1 (end), that the subclass
 * applies to the properties it drives.
 */
abstract class TweenBase {
    private var progress = 0f

    /** Sets the properties for progress t. */
    protected abstract fun apply(t: Float)

    fun getProgress(): Float = progress

    fun setProgress(value: Float) {
        update(value)
    }

    fun update(t: Float) {
        progress = t
        apply(t)
    }
}
