/*
 * Batches layout validation of UI controls and holds shared UI settings for them.
 * scheduleValidation queues a control once and asks a lazily created ControlledFunction to run
 * validateAllControls. That pass takes the whole queue, walks up from each control on a stage to
 * its topmost BaseControl ancestor, and validates that tree depth first, removing every control it
 * reaches from the queue. The class also exposes the density scale, a string-keyed property map, a
 * style root and a FocusNavigator. dispose drops the stage, tracker, function and queue, after
 * which mustStage and requireControlTracker throw.
 */
package app.ui4

import app.flags.LayoutSizeResolver
import app.telemetry.CrashReporting
import app.core.Clock
import app.core.Log2
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.pixi.DensityUtils
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.PixiStage
import rs.lib.mp.thread.ControlledFunction

open class ControlValidator(
    stage: PixiStage,
) {
    val eventDispatcher = EventDispatcher()
    var root: StyleRegistry? = null
    var properties = HashMap<String, Any>()
    private var validationThread: ControlledFunction? = null
    private var pendingControls: ArrayList<BaseControl>? = null
    var stage: PixiStage? = stage
        private set
    var controlTracker: FocusNavigator? = FocusNavigator(this)
        private set

    /**
     * Climbs while each parent is a BaseControl and stops at the first parent that is not: for C
     * inside BaseControl B inside BaseControl A inside a plain container, it returns A.
     */
    private fun findTopControl(control: BaseControl): BaseControl {
        var c: DisplayObjectContainer? = control
        var result: BaseControl = control
        while (c != null) {
            c = c.parent
            if (c is BaseControl) {
                result = c
                continue
            } else {
                break
            }
        }
        return result
    }

    /**
     * Validates the control tree of every pending control, starting from its topmost control.
     * Gives up after 200 passes.
     */
    private fun validateAllControls() {
        val controls = pendingControls ?: return
        // Detaching the queue first means controls scheduled during this pass go into a fresh list
        // instead of altering the one being walked.
        pendingControls = null
        if (controls.size == 0) return
        var processed = false
        var maxIterations = 200
        while (true) {
            val first = controls[0]
            // Controls no longer on a stage are dropped without validation.
            if (first.stage != null) {
                val tree = findTopControl(first)
                validateControlTree(controls, tree)
            } else {
                controls.removeAt(0)
            }
            if (controls.size == 0) break
            // Passes that empty the list are not counted. From the 20th counted pass on, every
            // pass is reported, so count=20 appears when maxIterations reaches 180.
            maxIterations--
            if (maxIterations <= 180) {
                processed = true
                CrashReporting.recordException(
                    IllegalStateException("WARNING: UiManager.validateAllControls(), too many iterations, count=${200 - maxIterations}")
                )
            }
            if (maxIterations == 0) {
                CrashReporting.recordException(IllegalStateException("Infinite loop, terminated"))
                break
            }
        }
        if (processed) {
            Log2.info("validateAllControls done")
        }
    }

    private fun validateControlTree(controls: ArrayList<BaseControl>, control: BaseControl?) {
        // The control is taken off the queue even when disposed, but a disposed control's subtree
        // is not walked.
        val index = controls.indexOf(control)
        if (index != -1) {
            controls.removeAt(index)
        }
        if (control == null) {
            Log2.warn("RsControl.validateControlTree(), control is null")
            return
        }
        if (control.isDisposed) return
        // A control without a parent is not laid out itself, but its BaseControl children still
        // are.
        if (control.parent != null) {
            control.validateLayout()
        }
        // Only BaseControl children are descended into, and other display objects end the walk on
        // that branch.
        for (i in 0 until control.children.size) {
            val child = control.children[i]
            if (child is BaseControl) {
                validateControlTree(controls, child)
            }
        }
    }

    open fun dispose() {
        stage = null
        controlTracker?.clearItems()
        controlTracker = null
        val validationThread = this.validationThread
        validationThread?.dispose()
        this.validationThread = null
        // With the queue gone, validateAllControls returns at once if it is called afterwards.
        pendingControls?.clear()
        pendingControls = null
    }

    fun getDpi(): Int {
        return LayoutSizeResolver.getDpi()
    }

    fun getDensityScale(): Float {
        return DensityUtils.INSTANCE.getDensityScale(getDpi())
    }

    /** The density scale under the names the controls read it by. */
    val mustDensityScale: Float get() = getDensityScale()
    val mustStage: PixiStage get() = checkNotNull(stage)
    val dpiScale: Float get() = getDensityScale()
    val scale: Float get() = getDensityScale()

    /**
     * A null name or a value of another type gives NaN, but a name with no stored value gives
     * 1.0f.
     */
    fun getFloatProperty(name: String?): Float {
        if (name == null) return Float.NaN
        val value = getProperty(name) ?: return 1.0f
        return if (value is Float) value else Float.NaN
    }

    /**
     * Null names, missing keys and values of any other type all give -1.
     */
    open fun getIntProperty(name: String?): Int {
        if (name == null) return -1
        val value = getProperty(name)
        return if (value is Int) value else -1
    }

    fun getProperty(key: String): Any? {
        return properties.get(key)
    }

    fun requireControlTracker(): FocusNavigator {
        val result = controlTracker
        checkNotNull(result)
        return result
    }

    fun requireRoot(): StyleRegistry {
        val style = root
        checkNotNull(style)
        return style
    }

    open fun clearEventListeners() {
        eventDispatcher.removeAll()
    }

    /**
     * Postponed control validation.
     */
    fun scheduleValidation(control: BaseControl) {
        if (validationThread == null) {
            validationThread = ControlledFunction(
                this::validateAllControls,
                "RsControl.validateAllControls(), thread=${Clock.currentThreadName()}"
            )
        }
        if (pendingControls == null) {
            pendingControls = ArrayList()
        }
        val pending = pendingControls!!
        // A control already queued is neither added twice nor triggers invalidate again.
        if (-1 != pending.indexOf(control)) {
            // already exists
            return
        }
        pending.add(control)
        validationThread!!.invalidate()
    }
}
