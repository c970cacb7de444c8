package app.forecast

import app.ui4.BaseControl
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil

/**
 * The thin divider between forecast day tiles; its look is the background skin the theme gives
 * it, stretched over the divider's size.
 */
class DayTileSeparator : BaseControl() {
    var backgroundSkin: DisplayObject? = null
        set(value) {
            if (field === value) return
            field?.let { removeChild(it) }
            field = value
            value?.let { addChildAt(it, 0) }
            invalidate()
        }

    override fun getStyleName(): String = "DayTileSeparator"

    override fun onValidate() {
        val skin = backgroundSkin ?: return
        DisplayUtil.setSizeIfResizable(skin, layoutWidth, layoutHeight)
    }
}
