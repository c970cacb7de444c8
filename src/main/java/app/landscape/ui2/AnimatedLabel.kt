/*
 * Shows one text label that scales from scaleStart to scaleTarget while fading in and out over
 * duration milliseconds, driven by a 16 ms ticker. start fixes the pivot from the label's current
 * size and subscribes the tick listener. Each tick turns elapsed time into progress and derives
 * alpha and scale from it. onFinished fires once as the fade-out begins, and onShown fires from
 * dispose after the label is removed.
 */
package app.landscape.ui2

import app.core.Clock
import app.text2.TextField
import app.text2.TextFieldFactory
import app.time.Timer
import app.ui4.StyleRegistry
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.DisplayObjectContainer
import kotlin.math.max
import kotlin.math.min

/**
 * An animating label with growing and fading phases.
 * Alpha ramps up over the first 20% of the duration, stays full until 40%, then fades out.
 */
class AnimatedLabel(theme: StyleRegistry, private val container: DisplayObjectContainer) {
    private var baseWidth: Float = 0f
    private var baseHeight: Float = 0f
    private var frameTime = 0L
    private var startTime = 0L
    private var progress: Float = 0f
    var alignment: Int = 0
    private var finished: Boolean = false
    val onShown = EventDispatcher()
    val onFinished = EventDispatcher()
    var color: Int = 0xffffff
    var alpha: Float = 1f
    var posX: Float = 200f
    var posY: Float = 200f
    var scaleStart: Float = 1f
    var scaleTarget: Float = 2f
    var duration: Long = 1000L

    private val ticker = Timer(16L)

    val label: TextField = TextFieldFactory.createTextField(theme.hugeFontStyle)

    init {
        label.isInteractive = false
        label.name = "hero"
        label.alignment = 1
        label.isVisible = false
        label.setRenderMode(4)
        label.text = "This is a test"
        container.addChild(label)
    }

    private val tickListener = ObjectEventListener<Timer> {
        label.isVisible = true
        frameTime = Clock.currentTimeMillis()
        // Example: 500 ms into a 1000 ms run gives progress 0.5, with default scales a scale of (1
        // + 1 * 0.5) * 0.35 = 0.525, and alpha 1 - 0.1 / 0.6 ≈ 0.83.
        progress = (frameTime - startTime) / duration.toFloat()
        // On the last tick progress is clamped to 1 and the label is torn down, but the rest of
        // this tick still runs and yields alpha 0.
        if (progress > 1) {
            progress = 1f
            dispose()
        }
        var alpha = 1f
        if (progress < 0.2f) {
            // ramp up
            alpha = 1f - (0.20f - progress) / 0.20f
        } else if (progress > 0.4f) {
            if (!finished) {
                finished = true
                onFinished.dispatch(null)
            }
            // ramp down
            alpha = 1f - (progress - 0.4f) / (1f - 0.4f)
        }
        // The local curve value is clamped to 0..1 and multiplied by the alpha property, so alpha
        // 0.5 caps the peak at 0.5.
        label.alpha = this.alpha * max(0f, min(1f, alpha))

        val sceneScale = 0.35f
        val theScale = scaleStart + (scaleTarget - scaleStart) * progress
        val scale = theScale * sceneScale
        val centerX = posX
        val centerY = posY

        label.x = centerX
        label.y = centerY
        label.scaleX = scale
        label.scaleY = scale
    }

    private fun dispose() {
        ticker.tickEvent -= tickListener
        ticker.stop()
        if (!label.isDisposed) {
            container.removeChild(label)
        }
        onShown.dispatch(null)
    }

    fun start() {
        // Resetting finished lets a restarted label fire onFinished again.
        finished = false
        baseWidth = label.width
        baseHeight = label.height
        label.setMultColor(color)
        label.alpha = alpha

        // Set the text before calling start, because pivots come from the label's size at this
        // moment; alignment 0 centers it vertically on posY, 1 pins its top and 2 its bottom.
        label.pivotX = label.width / 2
        when (alignment) {
            0 -> label.pivotY = label.height / 2
            1 -> label.pivotY = 0f
            2 -> label.pivotY = label.height
        }

        val ticker = this.ticker
        ticker.tickEvent += tickListener
        frameTime = Clock.currentTimeMillis()
        startTime = Clock.currentTimeMillis()
        ticker.start()
    }

    companion object {

    }
}
