package app.forecast

import rs.lib.mp.pixi.AbstractSizedObject
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil

/**
 * A day tile's two-piece skin: the back piece (the tile's darker ground) with the front piece (its
 * face) drawn over it. Both pieces take the skin's size.
 */
class FrontBackTile(val front: DisplayObject, val back: DisplayObject) : AbstractSizedObject() {
    init {
        addChild(back)
        addChild(front)
    }

    override fun onSizeChanged() {
        DisplayUtil.setSizeIfResizable(back, getWidth(), getHeight())
        DisplayUtil.setSizeIfResizable(front, getWidth(), getHeight())
    }
}
