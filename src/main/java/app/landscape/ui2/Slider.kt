/*
 * Implements a horizontal value slider: a filled line up to the thumb, a faded line after it, a
 * circular thumb and an optional caption label below them. Pointer events pass through
 * motionListener to onPressed, moveThumbTo and onReleased. Each of these either sets value or
 * fires a drag event. The value setter clamps the value, lays out the parts, refreshes the label
 * and dispatches changed. The shapes exist only between doStageAdded and doStageRemoved, so layout
 * and label work are skipped while there is no stage.
 */
package app.landscape.ui2

import app.text2.FontStyle
import app.text2.TextField
import app.text2.TextFieldFactory
import app.ui4.BaseControl
import gl.particles.Vector2
import app.core.Log2
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.CircleShape
import rs.lib.mp.pixi.PixiEvent
import rs.lib.mp.pixi.QuadShape

open class Slider: BaseControl() {
    companion object {}

    /**
     * Turns the current value into the text appended to the caption when showValue is true.
     */
    abstract class ValueFormatter {
        abstract fun format(value: Float): String
    }

    private var minValue: Float = 0f
    private var maxValue: Float = 1f
    private lateinit var valueLine: QuadShape
    private lateinit var outsideLine: QuadShape
    private lateinit var thumb: CircleShape
    private var fontStyle: FontStyle? = null
    private var label: TextField? = null
    var text: String? = null
        set(value) {
            if (field == value) return
            field = value
            refreshLabel()
        }
    private val pointer = Vector2()
    /**
     * Set on press to the same Vector2 instance that onPressed then passes to globalToLocal as its
     * output.
     */
    private var startPoint: Vector2? = null
    private var startValue = 0f
    // 1 = idle, 2 = dragging
    private var dragState = 1
    private var topPadding = 0f
    private var bottomPadding = 0f
    private var leftPadding = 0f
    private var rightPadding: Float = 0f

    init {
        setSize(200f, 20f)
        isInteractive = true
        color = 0xeeeeee
    }


    val changed = EventDispatcher()
    val dragStarted = EventDispatcher()
    val dragEnded = EventDispatcher()

    /**
     * Clamps to [minValue, maxValue]: with range 0..10, setting 15 stores 10. NaN is logged and
     * ignored. Without a stage only the field is stored, with no layout, label or changed event,
     * because the shapes are not created yet.
     */
    var value: Float = 0f
        set(value) {
            if (field == value) {
                return
            }
            if (value.isNaN()) {
                Log2.log("RsSlider.setValue(), value is Float.NaN")
                return
            }
            field = value

            if (value < minValue) {
                field = minValue
            }

            if (value > maxValue) {
                field = maxValue
            }

            if (this.stage == null) {
                return
            }

            updateLayout()
            refreshLabel()

            this.changed.dispatch(this)
        }
    /**
     * Horizontal room between the paddings; width 200 with paddings 10 and 10 gives 180.
     */
    val trackWidth: Float
        get() {
            return getWidth() - (leftPadding + rightPadding)
        }
    /**
     * A disabled slider ignores all pointer input. Down and up events are consumed, but moves are
     * not, and moves act only while dragging.
     */
    private val motionListener = object: ObjectEventListener<Any?> {
        private fun onMotion(e: PixiEvent) {
            if (!isEnabled) {
                return
            }
            if (e.isDown) {
                e.consumed = true
                onPressed(e)
                return
            }
            if (e.isMove) {
                if (dragState == 2) onDragged(e)
                return
            }
            if (e.isUp) {
                e.consumed = true
                onReleased(e)
            }
        }

        override fun onEvent(e: Any?) {
            onMotion(e as PixiEvent)
        }

    }

    /**
     * Places the parts from the value's fraction of the range. Example: range 0..10, value 2.5,
     * width 200 and no padding give ratio 0.25. The thumb sits at x 50, the filled line is 50
     * wide, and the faded line starts at 50 with width 150.
     */
    private fun updateLayout() {
        val u = requireStage().uiManager
        val contentTop = topPadding + 8 * u.dpiScale
        val ratio = (value - minValue) / (maxValue - minValue)
        thumb.x = leftPadding + trackWidth * ratio
        thumb.y = contentTop + valueLine.getHeight() / 2
        valueLine.x = leftPadding
        valueLine.y = contentTop
        valueLine.setWidth(trackWidth * ratio)
        outsideLine.x = leftPadding + trackWidth * ratio
        outsideLine.setWidth(leftPadding + trackWidth - outsideLine.x)
        outsideLine.y = contentTop
    }

    /**
     * Changes only the bound; the current value is not re-clamped here.
     */
    fun setMinValue(value: Float) {
        minValue = value
    }

    fun setMaxValue(value: Float) {
        maxValue = value
    }

    /**
     * Only stored; it is read when setLabelText first creates the label, so an existing label
     * keeps its style.
     */
    fun setFontStyle(style: FontStyle?) {
        fontStyle = style
    }

    var formatter: ValueFormatter? = null
        set(value) {
            field = value
            refreshLabel()
        }

    /**
     * Jumps to the pressed spot before the drag starts. With width 200 and paddings 10 and 10, a
     * local x of 100 gives 90/180 = 0.5, the mid value. Presses on the padding give ratios outside
     * 0..1, which the value setter clamps.
     */
    private fun onPressed(e: PixiEvent) {
        dragState = 2
        val globalPoint = Vector2(e.x2, e.y2)
        startPoint = globalPoint
        globalToLocal(globalPoint, globalPoint)
        val ratio = (globalPoint.coords[0] - leftPadding) / (getWidth() - leftPadding - rightPadding)
        startValue = minValue + ratio * (maxValue - minValue)
        value = startValue
        this.dragStarted.dispatch(this)
    }

    /**
     * Only a press that started a drag ends one, so dragEnded pairs with dragStarted.
     */
    private fun onReleased(e: PixiEvent) {
        if (dragState != 2) {
            return
        }
        dragState = 1
        this.dragEnded.dispatch(this)
    }

    private fun onDragged(e: PixiEvent) {
        moveThumbTo(e)
    }

    private fun moveThumbTo(e: PixiEvent) {
        pointer.coords[0] = e.x2
        pointer.coords[1] = e.y2
        globalToLocal(pointer, pointer)
        // Moves reach here only while dragging, after onPressed has set startPoint.
        val start = startPoint ?: throw IllegalStateException("Required value was null.")
        // The leftPadding terms cancel, so ratio is the pointer's x offset from startPoint over
        // trackWidth. With trackWidth 180 and range 0..1, an offset of 45 adds 0.25 to startValue.
        val ratio = (pointer.coords[0] - leftPadding - (start.coords[0] - leftPadding)) / (getWidth() - leftPadding - rightPadding)
        this.value = startValue + ratio * (maxValue - minValue)
    }

    /**
     * Without a fontStyle no label is made and the text is only logged. The label is created once
     * and then reused; invalidate lets onValidate place it.
     */
    private fun setLabelText(s: String?) {
        val style = fontStyle ?: run {
            Log2.log("fontStyle missing, label text skipped, text=${s}")
            return
        }
        var label = label
        if (label == null) {
            label = TextFieldFactory.createTextField(style)
            addChild(label)
            label.also { this.label = it }
        }
        label.text = s ?: ""
        invalidate()
    }

    /**
     * Before the control is on stage nothing is written; doStageAdded calls this again.
     */
    private fun refreshLabel() {
        // With no formatter, output is empty, so only the caption text is shown.
        var output = formatter?.format(value) ?: ""
        var s = text ?: ""
        if (showValue) {
            s += output
        }

        if (stage == null) return

        setLabelText(s)
    }

    private fun updateThumbAlpha() {
        thumb.alpha = if (this.isEnabled) 1f else 0.5f
    }

    /**
     * The shapes are recreated on every stage add, and refreshLabel and updateLayout must follow
     * their creation because both read them.
     */
    override fun doStageAdded() {
        super.doStageAdded()

        val u = requireStage().uiManager
        valueLine = QuadShape()
        valueLine.setSize(4f, 2 * u.dpiScale)
        addChild(valueLine)

        outsideLine = QuadShape()
        outsideLine.setSize(4f, 2 * u.dpiScale)
        outsideLine.alpha = 0.4f
        addChild(outsideLine)

        thumb = CircleShape()
        updateThumbAlpha()
        thumb.setAngle(6 * u.dpiScale)
        addChild(thumb)
        refreshLabel()
        updateLayout()

        onMotion.add(motionListener)
    }

    override fun doStageRemoved() {
        if (valueLine.parent != null) {
            removeChild(valueLine)
        }
        if (outsideLine.parent != null) {
            removeChild(outsideLine)
        }
        if (thumb.parent != null) {
            removeChild(thumb)
        }
        onMotion.remove(motionListener)
        super.doStageRemoved()
    }

    /**
     * updateLayout runs first because the label is placed 8*dpiScale under the line's new
     * position. The height is the line bottom plus the label height (16*dpiScale if there is no
     * label) plus bottomPadding.
     */
    override fun onValidate() {
        val u = requireStage().uiManager
        updateLayout()
        val label = label
        if (label != null) {
            label.x = leftPadding
            label.y = valueLine.y + valueLine.getHeight() + u.dpiScale * 8
        }
        setHeight(valueLine.y + valueLine.getHeight() + (label?.getHeight() ?: u.dpiScale * 16) + bottomPadding)
    }

    fun setTopPadding(value: Float) {
        if (topPadding == value) {
            return
        }
        topPadding = value
        invalidate()
    }

    fun setBottomPadding(value: Float) {
        if (bottomPadding == value) {
            return
        }
        bottomPadding = value
        invalidate()
    }

    fun setLeftPadding(value: Float) {
        if (leftPadding == value) {
            return
        }
        leftPadding = value
        invalidate()
    }

    fun setRightPadding(value: Float) {
        if (rightPadding == value) {
            return
        }
        rightPadding = value
        invalidate()
    }

    var showValue: Boolean = true

    fun getDragState(): Int {
        return dragState
    }

    /**
     * The thumb is updated only on stage because it exists only then.
     */
    override var isEnabled: Boolean
        get() {
            return super.isEnabled
        }
        set(value) {
            if (super.isEnabled == value) {
                return
            }
            super.isEnabled = value
            if (stage != null) updateThumbAlpha()
            invalidate()
        }
}
