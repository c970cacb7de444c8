/*
 * Shows the inspector moment as a TimeLabel, created on first access of view. Its hooks are empty,
 * so nothing here refreshes the label after creation.
 */
package app.inspector

import rs.lib.mp.pixi.DisplayObject
import app.landscape.ui2.TimeLabel

class MomentItem : InspectorItem() {
    private val moonView by lazy {
        TimeLabel(inspector.momentModel.moment)
    }

    override val view: DisplayObject
        get() = moonView

    override fun initialize() {
    }

    override fun dispose() {
    }

    override fun updateData() {
    }
}
