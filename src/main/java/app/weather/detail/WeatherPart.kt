/*
 * Base class for the detail parts. attach binds the inspector, builds views, adds the view to the
 * parent and fills values, in that order, because subclasses read inspector while building and
 * updating.
 */
package app.weather.detail

import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer

abstract class WeatherPart {
    protected lateinit var inspector: ClassicInspector

    var isAttached: Boolean = false
        private set

    abstract val view: DisplayObject

    abstract fun createViews()

    abstract fun disposeViews()

    abstract fun updateValues()

    open fun refresh() {
        // Optional refresh hook.
    }

    fun attach(inspector: ClassicInspector, parent: DisplayObjectContainer) {
        this.inspector = inspector
        isAttached = true
        createViews()
        val view = this.view
        parent.addChild(view)
        updateValues()
    }

    fun detach() {
        disposeViews()
        isAttached = false
        val view = this.view
        // Removes the view from whatever parent holds it now.
        view.requireParent().removeChild(view)
    }
}
