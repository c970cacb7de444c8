/*
 * Base class for the inspector's rows. attach stores the PhoneInspector, runs initialize and then
 * updateData, and only then adds the view to the parent. detach runs dispose and removes the view
 * from its parent. Subclasses supply the view and these hooks, and update is an optional refresh
 * hook that does nothing by default.
 */
package app.inspector

import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import app.telemetry.CrashReporting

abstract class InspectorItem {
    var isAttached: Boolean = false
        private set
    protected lateinit var inspector: PhoneInspector

    /**
     * The inspector is stored before the hooks run because subclass views are lazy and read it on
     * first access.
     */
    fun attach(inspector: PhoneInspector, parent: DisplayObjectContainer) {
        isAttached = true
        this.inspector = inspector
        initialize()
        updateData()
        parent.addChild(view)
    }

    /**
     * dispose runs even when the item is not attached. A view with no parent is reported to crash
     * reporting instead of being removed.
     */
    fun detach() {
        dispose()
        if (isAttached) {
            val displayObject = view
            isAttached = false
            val parent = displayObject.parent
            if (parent != null) {
                parent.removeChild(displayObject)
            } else {
                CrashReporting.setStringKey("this", "$this")
                CrashReporting.recordException(NullPointerException("parent is null"))
            }
        }
    }

    abstract fun initialize()

    abstract fun dispose()

    open fun update() {
        return
    }

    abstract fun updateData()

    abstract val view: DisplayObject
}
