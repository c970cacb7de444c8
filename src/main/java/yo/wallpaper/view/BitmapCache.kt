package yo.wallpaper.view

import app.ui4.BaseControl
import rs.lib.mp.pixi.QuadShape

/**
 * The wallpaper's selection indicator (the name its callers use): a small translucent white square
 * that BaseWallpaperView centres on the screen while the view is locked (setLocked).
 */
class BitmapCache(private val view: BaseWallpaperView) : BaseControl() {
    private val mark = QuadShape()

    init {
        name = "selection_indicator"
        for (i in 0..3) mark.setVertexArgb(i, 0x80FFFFFF.toInt())
        addChild(mark)
        isVisible = false
    }

    override fun onValidate() {
        // 24 dp square at the stage's scale.
        val size = 24f * (view.stage?.uiManager?.scale ?: 1f)
        mark.setSize(size, size)
        width = size
        height = size
    }
}
