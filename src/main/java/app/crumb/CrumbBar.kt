/*
 * A page indicator that draws count crumbs: the selected one uses selectedCrumb, and the other
 * count-1 share crumbTexture bitmaps. They are centred in the control's width, 16 density pixels
 * apart. Each setter invalidates the control so onValidate lays it out again. setSelectedTexture
 * must run before a validation with count above 1 and selectedIndex below count, because
 * selectedCrumb is lateinit.
 */
package app.crumb

import app.ui4.BaseControl
import rs.lib.mp.pixi.TextureBitmap
import rs.lib.mp.pixi.TextureRegion
import kotlin.math.floor

/**
 * Crumb bar.
 */
class CrumbBar : BaseControl() {

    private var label: String = "CrumbBar"

    override fun getStyleName(): String = label

    companion object {
    }

    fun setSelectedTexture(subTexture: TextureRegion) {
        selectedCrumb = TextureBitmap(subTexture)
        invalidate()
    }

    /**
     * Number of crumbs.
     */
    var count = 0
        set(value) {
            if (field == value) return

            field = value
            invalidate()
        }

    private lateinit var selectedCrumb: TextureBitmap

    /**
     * (var) "selectedIndex" of crumb.
     */
    var selectedIndex = 0
        set (value) {
            if (field == value) return
            field = value
            invalidate()
        }

    /**
     * source bitmap.
     */
    var crumbTexture: TextureRegion? = null
        set (value) {
            field = value
            invalidate()
        }

    private val crumbs = ArrayList<TextureBitmap>()

    override fun onValidate() {
        val scale = requireStage().uiManager.getDensityScale()
        val texture = crumbTexture ?: return

        var bitmapCount = crumbs.size

        // number of crumbs decreased - remove excessive bitmaps
        if (count != 0 && count - 1 < crumbs.size) {
            // Removes bitmaps from the end until count-1 remain. Example: 5 bitmaps and count 3
            // means three removals, leaving 2. A count of 0 skips this step.
            for (i in (count - 1) until bitmapCount) {
                removeChild(crumbs.removeAt(--bitmapCount))
            }
        }

        if (count <= 1) return

        // number of crumbs increased - add missing bitmaps
        if (count - 1 > bitmapCount) {
            for (i in bitmapCount until (count - 1)) {
                val crumb = TextureBitmap(texture)
                crumbs.add(crumb)
                addChild(crumb)
                bitmapCount++
            }
        }

        // selected index requested outside of items range - stop
        if (selectedIndex >= count) return

        // add selected crumb
        if (selectedCrumb.parent == null) addChild(selectedCrumb)

        val gap = 16f * scale
        val h = 4f * scale

        // place crumb
        var iBitmap = 0
        // Unselected positions take the plain bitmaps in order, skipping the selected slot.
        for (i in 0 until count) {
            val crumb = if (selectedIndex == i) {
                selectedCrumb
            } else {
                crumbs[iBitmap++]
            }
            // Centres crumb i at width/2 + (i - count/2 + 0.5) * gap. Example: width 200, count 3
            // and gap 16 put the centres at 84, 100 and 116.
            crumb.x = floor((width / 2f + (i - count / 2f + 0.5) * gap - crumb.width / 2)).toFloat()
            crumb.y = floor((h - crumb.height / 2)).toFloat()
        }

        // The height covers the 4-density-pixel offset plus the selected crumb and 2 pixels more.
        val height = (h + selectedCrumb.height + 2).toFloat()
        applySize(width, height, false)

        alpha = if (isWorldEnabled) 1f else 0.5f
    }
}
