/*
 * Wraps one display object and sets its color and alpha from per-state overrides, theme keys or
 * fixed defaults, choosing the pressed or normal set from isPressed. refresh resolves both values
 * and applies them, unless highlighting is on; then a 16 ms Timer calls applyPulseFrame on each
 * tick to pulse the alpha with the theme's highlightColor. A counter of theme-key assignments
 * decides whether updateListener is registered on the theme dispatcher, so theme events trigger
 * refresh. Stage add and remove attach and detach that listener and start or stop the timer.
 */
package app.ui4

import animator.Tween
import app.core.Clock
import app.core.Log2
import app.telemetry.CrashReporting
import app.time.Timer
import app.ui3.ContainerPart
import kotlin.math.abs
import rs.lib.mp.event.ObjectEventListener
import rs.lib.mp.pixi.CircleShape
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil

class PulseHighlight(val body: DisplayObject) : ContainerPart(), IPressable {
    private val cyclePeriod = 250

    private val updateListener = object : ObjectEventListener<Any?> {
        override fun onEvent(data: Any?) {
            refresh()
        }
    }

    /**
     * Each non-null key assignment adds one and each null assignment subtracts one; updateListener
     * should be registered while the count is non-zero.
     */
    private var highlightUsers = 0

    var normalColorKey: String? = null
        set(value) {
            if (field == value) return
            field = value
            invalidate()
            trackKeyUsage(value)
        }

    var normalAlphaKey: String? = null
        set(value) {
            if (field == value) return
            field = value
            invalidate()
            trackKeyUsage(value)
        }

    /**
     * Pressed keys only update the usage count; the new value is read the next time isPressed
     * changes or refresh runs.
     */
    var pressedColorKey: String? = null
        set(value) {
            if (field == value) return
            field = value
            trackKeyUsage(value)
        }

    var pressedAlphaKey: String? = null
        set(value) {
            if (field == value) return
            field = value
            trackKeyUsage(value)
        }

    /**
     * -1 marks an unset color override and NaN an unset alpha override; set values win over theme
     * keys in resolveColor and resolveAlpha.
     */
    var pressedColorOverride: Int = -1

    var pressedAlphaOverride: Float = Float.NaN

    var normalColorOverride: Int = -1

    var normalAlphaOverride: Float = Float.NaN

    var ignoreTheme = false
        set(value) {
            if (field == value) return
            field = value
            refresh()
        }

    /**
     * halfAlpha forces alpha 0.5 and takes precedence over ignoreTheme's 0.9; either change
     * re-applies through refresh.
     */
    var halfAlpha = false
        set(value) {
            if (field == value) return
            field = value
            refresh()
        }

    /**
     * Last color written by applyBodyColor, used to skip repeated writes.
     */
    private var bodyColor: Int = 0xffffff

    private val pulsePeriod = 3000L

    init {
        addChild(body)
    }

    fun startHighlight() {
        if (highlighting) {
            Log2.warn("already highlighting")
            return
        }
        highlighting = true
        // Off stage the flag is still set, so doStageAdded starts the timer; the timer is created
        // lazily the first time it is needed on stage.
        if (stage != null) {
            var t = highlightTimer
            if (t == null) {
                t = Timer(16)
                t.event.addEventListener(timerListener)
                highlightTimer = t
            }
            t.start()
            // Resetting startTime puts the pulse at phase 0, its dimmest point, when highlighting
            // starts.
            startTime = Clock.now()
            refresh()
        }
    }

    fun stopHighlight() {
        if (!highlighting) {
            Log2.warn("Not highlighting yet")
            return
        }
        highlighting = false
        // No timer exists yet when highlighting began off stage and the item never reached a stage.
        highlightTimer?.stop()
        refresh()
    }

    private val timerListener = object : ObjectEventListener<Any?> {
        override fun onEvent(data: Any?) {
            onTimer(data as Timer)
        }

        private fun onTimer(t: Timer) {
            // A tick while detached is reported and skipped, since applyPulseFrame needs a stage.
            if (stage == null) {
                val error = IllegalStateException("stage is null")
                CrashReporting.instance.report(error)
                return
            }
            applyPulseFrame()
        }
    }

    // Listens for theme changes while any theme key is in use.
    private fun trackKeyUsage(key: String?) {
        // The listener is added when the count reaches 1 and removed when it reaches 0; off stage
        // only the count changes and doStageAdded registers later if it is non-zero.
        highlightUsers += if (key == null) -1 else 1
        val stage = this.stage
        if (stage == null) return
        val theme = stage.uiManager
        if (highlightUsers == 1) {
            theme.eventDispatcher.addEventListener(updateListener)
        } else if (highlightUsers == 0) {
            theme.eventDispatcher.removeEventListener(updateListener)
        }
    }

    // Brightness dips to zero around the start of each period and stays full otherwise.
    private fun applyPulseFrame() {
        val stage = requireStage()
        val theme = stage.uiManager
        val highlightColor = theme.getIntProperty("highlightColor")
        // With pulsePeriod 3000 and activeFraction 0.3, edge is 0.15: phases 0.15 to 0.85 (450 to
        // 2550 ms) give brightness 1 and alpha 0.9. At phase 0 the triangle term is abs(0.15/0.3 -
        // 0.5)*2 = 0, alpha 0.2; at phase 0.9 it is abs(0.05/0.3 - 0.5)*2 ≈ 0.67, alpha ≈ 0.67.
        val elapsed = (Clock.now() - this.startTime) % this.pulsePeriod
        val phase = elapsed.toFloat() / this.pulsePeriod.toFloat()
        val activeFraction = 0.3f
        val edge = activeFraction / 2
        val brightness = if (phase > edge && phase < (1 - edge)) {
            1f
        } else {
            val triangleDistance = abs((phase + edge) % 1f / activeFraction - 0.5f) * 2f
            triangleDistance
        }
        // Alpha stays within 0.2 to 0.9, so the body never fully disappears while pulsing.
        val alpha = 0.2f + 0.7f * brightness
        applyAlpha(alpha)
        body.color = highlightColor
    }

    /**
     * Created lazily by startHighlight or doStageAdded and released only in doDispose.
     */
    private var highlightTimer: Timer? = null
    private var startTime: Long = 0
    var highlighting: Boolean = false
        private set
    private var appliedColor: Int = 0
    private var appliedAlpha: Float = 0.0f
    private var currentAlpha: Float = 0.0f
    private var pressTween: Tween? = null
    private var releaseTween: Tween? = null
    private var pressed = false
    override var isPressed: Boolean
        get() = pressed
        set(value) {
            if (pressed == value) return
            pressed = value

            // Off stage only the flag changes; the refresh in doStageAdded applies the matching
            // values later.
            if (stage == null) return

            val newColor = resolveColor()
            val newAlpha = resolveAlpha()

            appliedColor = newColor
            appliedAlpha = newAlpha

            pressTween?.let { if (it.isRunning) it.stop() }
            releaseTween?.let { if (it.isRunning) it.stop() }

            setCurrentAlpha(newAlpha)
            applyBodyColor(newColor)
        }

    /**
     * The listener is detached before the timer is stopped and dropped, so later ticks no longer
     * reach timerListener.
     */
    override fun doDispose() {
        highlighting = false
        val t = highlightTimer
        if (t != null) {
            t.event.removeEventListener(timerListener)
            t.stop()
            highlightTimer = null
        }
        super.doDispose()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        val stage1 = stage ?: throw IllegalStateException("Required value was null.")
        val theme = stage1.uiManager
        // Re-registers updateListener for keys assigned while off stage or kept across a previous
        // removal.
        if (highlightUsers != 0) {
            theme.eventDispatcher.addEventListener(updateListener)
        }
        if (highlighting) {
            // Creates the timer here when startHighlight ran only while off stage.
            var t = highlightTimer
            if (t == null) {
                t = Timer(16)
                t.event.addEventListener(timerListener)
                highlightTimer = t
            }
            t.start()
            startTime = Clock.now()
        }
        refresh()
    }

    override fun doStageRemoved() {
        val stage1 = stage ?: throw IllegalStateException("Required value was null.")
        val theme = stage1.uiManager
        if (highlightUsers != 0) {
            theme.eventDispatcher.removeEventListener(updateListener)
        }
        if (highlighting) {
            // A highlighting item on stage has a timer from startHighlight or doStageAdded; it is
            // only stopped here, so a later doStageAdded restarts it and resets startTime.
            val t = highlightTimer ?: throw IllegalStateException("Required value was null.")
            t.stop()
        }
        super.doStageRemoved()
    }

    fun refresh() {
        if (stage == null) return

        val newColor = resolveColor()
        val newAlpha = resolveAlpha()

        appliedColor = newColor
        appliedAlpha = newAlpha

        // While highlighting, applyPulseFrame sets the body's alpha and color, so the resolved
        // values are only recorded.
        if (highlighting) {
            applyPulseFrame()
            return
        }

        // Stop any running press/release tween before applying the values.
        pressTween?.let { if (it.isRunning) it.stop() }
        releaseTween?.let { if (it.isRunning) it.stop() }

        // applyAlpha and body.color are written directly because setCurrentAlpha and
        // applyBodyColor skip when their cached values match.
        applyAlpha(newAlpha)
        body.color = newColor
        setCurrentAlpha(newAlpha)
        applyBodyColor(newColor)
    }

    /**
     * Order: override, then halfAlpha 0.5, then ignoreTheme 0.9, then the theme value for the
     * current state's key; a NaN theme value falls back to 1.
     */
    private fun resolveAlpha(): Float {
        val theme = (stage ?: throw IllegalStateException("Required value was null.")).uiManager
        var value: Float
        return if (isPressed) {
            val override = pressedAlphaOverride
            when {
                !override.isNaN() -> override
                else -> {
                    value = if (halfAlpha) 0.5f else if (ignoreTheme) {
                        0.9f
                    } else {
                        theme.getFloatProperty(pressedAlphaKey)
                    }
                    when {
                        !value.isNaN() -> value
                        else -> 1f
                    }
                }
            }
        } else {
            val colorOverride = normalAlphaOverride
            when {
                !colorOverride.isNaN() -> colorOverride
                else -> {
                    value = if (halfAlpha) 0.5f else if (ignoreTheme) {
                        0.9f
                    } else {
                        theme.getFloatProperty(normalAlphaKey)
                    }
                    when {
                        !value.isNaN() -> value
                        else -> 1f
                    }
                }
            }
        }
    }

    /**
     * A pressed color falls back to normalColorOverride when neither pressedColorOverride nor the
     * pressed theme key gives a value other than -1; in the normal branch that fallback is itself
     * -1.
     */
    private fun resolveColor(): Int {
        val theme = (stage ?: throw IllegalStateException("Required value was null.")).uiManager
        return if (isPressed) {
            val override = pressedColorOverride
            when {
                override != -1 -> override
                else -> {
                    val themed = theme.getIntProperty(pressedColorKey)
                    when {
                        themed != -1 -> themed
                        else -> (normalColorOverride)
                    }
                }
            }
        } else {
            val override = normalColorOverride
            when {
                override != -1 -> override
                else -> {
                    val themed = theme.getIntProperty(normalColorKey)
                    when {
                        themed != -1 -> themed
                        else -> (normalColorOverride)
                    }
                }
            }
        }
    }

    private fun applyAlpha(alpha: Float) {
        // Hides the body at alpha 0 or below instead of drawing it fully transparent.
        body.isVisible = alpha > 0f
        body.alpha = alpha
    }

    private fun setCurrentAlpha(value: Float) {
        if (currentAlpha == value) return
        currentAlpha = value
        applyAlpha(value)
    }

    fun applyBodyColor(color: Int) {
        // A missing thread controller throws; a controller without an event dispatcher leaves the
        // color unchanged.
        val controller = Clock.threadController() ?: throw IllegalStateException("Required value was null.")
        if (controller.getEventDispatcher() == null) return
        if (bodyColor == color) return
        bodyColor = color
        body.color = color
    }

    override fun updateLayout() {
        val oldFile = body
        // A circle is sized from the width alone: width 40 gives setAngle(20) and a position of
        // (20, 20).
        if (oldFile is CircleShape) {
            val halfWidth = width / 2
            oldFile.setAngle(halfWidth)
            oldFile.x = halfWidth
            oldFile.y = halfWidth
        } else {
            DisplayUtil.setSizeIfResizable(body, width, height)

            // A body with scale exactly -1 has its x set to its own width.
            if (body.scale == -1f) {
                body.x = DisplayUtil.getWidthOf(body)
            }
        }

        // Re-applies color and alpha after the layout change.
        refresh()
    }
}
