/*
 * Stacks display objects in a single column and reports the resulting size. layout first walks the
 * items top to bottom with a y cursor while finding the widest one. It then sets each x by
 * crossAlignment once the width is known. Finally it shifts every y when the column is shorter
 * than the final height and mainAlignment is center or end. layout uses crossPaddingStart as the
 * top inset, mainPaddingEnd as the bottom, mainPaddingStart as the left and crossPaddingEnd as the
 * right.
 */
package app.layout

import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil

class VerticalLayout: Layout {
    companion object {

    }
    private var itemSpacing = 0.0f
    private var crossPaddingStart = 0f
    private var crossPaddingEnd = 0f
    private var mainPaddingEnd = 0f
    private var mainPaddingStart = 0f
    private val tempItems = ArrayList<DisplayObject>()
    private var onChanged = EventDispatcher()

    // Cross axis: 4 start, 5 center, 6 end, 7 centered and clamped to the available width
    private var crossAlignment = 4
    // Main axis: 1 start, 2 center, 3 end
    private var mainAlignment = 1

    private var cachedSizes = mutableMapOf<Int, Float>()
    private var layoutEnabled = true

    /**
     * When true and layout is enabled, layout checks cachedSizes by item index instead of applying
     * fixedCrossPosition.
     */
    private var useCache = false
    /**
     * Seeds the widest-item search while layout is enabled; with an empty list the -1 default
     * carries into crossWidth.
     */
    private var fixedMainPosition = -1f

    /**
     * When non-negative and caching is off, each item's height is set to this value, and the
     * cursor then advances by that new height.
     */
    private var fixedCrossPosition = -1f

    /**
     * Exposed through count; layout never reads it.
     */
    private var itemLimit = 2

    /** The number of slots the layout is set up for. */
    var count: Int
        get() = itemLimit
        set(value) { itemLimit = value }


    override fun layout(
        items: ArrayList<DisplayObject>,
        insets: LayoutInsets?,
        bounds: LayoutBounds?
    ): LayoutBounds {
        val paddingLeft = insets?.x ?: 0f
        val paddingTop = insets?.y ?: 0f

        val minWidth = insets?.minWidth ?: 0f
        val minHeight = insets?.minHeight ?: 0f
        val maxWidth = insets?.maxWidth ?: Float.POSITIVE_INFINITY
        val maxHeight = insets?.maxHeight ?: Float.POSITIVE_INFINITY
        var width = insets?.width ?: Float.NaN
        var height = insets?.height ?: Float.NaN

        tempItems.clear()
        var mainWidth = if (layoutEnabled) fixedMainPosition else 0f

        var y = crossPaddingStart + paddingTop
        for (i in items.indices) {
            val item = items[i]
            item.y = floor(y)
            if (layoutEnabled) {
                if (useCache) {
                    // Requires an entry for index i, since the !! throws otherwise; a NaN entry is
                    // replaced by the measured height and onChanged fires.
                    if (cachedSizes[i]!!.isNaN()) {
                        cachedSizes[i] = DisplayUtil.getHeightOf(item)
                        onChanged.fire(null)
                    }
                } else {
                    if (fixedCrossPosition >= 0) {
                        DisplayUtil.setHeightOf(item, fixedCrossPosition)
                    }
                }
            }
            // Heights 10 and 20 with spacing 4 and top inset 3 put items at 3 and 17 and leave y
            // at 41.
            y += DisplayUtil.getHeightOf(item) + itemSpacing
            mainWidth = max(mainWidth, DisplayUtil.getWidthOf(item))
            if (layoutEnabled) {

                tempItems.add(item)
            }
        }
        val items = if (layoutEnabled) tempItems else items
        // Adds the left inset mainPaddingStart and the right inset crossPaddingEnd, the same pair
        // the x formulas below subtract.
        val crossWidth = mainWidth + mainPaddingStart + crossPaddingEnd
        if (width.isNaN()) {
            // The minimum is applied first, so a maxWidth below minWidth wins.
            width = min(maxWidth, max(minWidth, crossWidth))
        }

        for (i in items.indices) {
            val item = items[i]
            when (crossAlignment) {
                // Width 100, insets 10 and 10 and an item of width 30 give x = floor(10 + 25) =
                // 35.
                5 -> {
                    item.x = floor(
                        paddingLeft +  mainPaddingStart + (width - mainPaddingStart - crossPaddingEnd - DisplayUtil.getWidthOf(
                            item
                        )) / 2
                    )
                }

                6 -> {
                    item.x = floor(
                        paddingLeft + width - crossPaddingEnd - DisplayUtil.getWidthOf(
                            item
                        )
                    )
                }
                7 -> {
                    val crossShift = width - mainPaddingStart - crossPaddingEnd
                    // With width 100 and insets 10 and 10, crossShift is 80. A getProgress of 40
                    // places the item at x = 30 with width 40, while 100 is cut to 80 at x = 10.
                    val progress = min(DisplayUtil.getProgress(item), crossShift)

                    // The 2.0 makes this a Double, so the floored result is converted back to
                    // Float.
                    item.x = floor(paddingLeft + mainPaddingStart + (crossShift - progress) / 2.0).toFloat()
                    DisplayUtil.setWidthOf(item, progress)
                }
                else -> {
                    item.x = floor(paddingLeft + mainPaddingStart)
                }
            }
        }

        // The earlier example gives 41 - 4 + 5 - 0 = 42. An empty list yields top inset minus
        // spacing plus mainPaddingEnd.
        val mainHeight = y - itemSpacing + mainPaddingEnd - paddingTop
        if (height.isNaN()) {

            height = min(maxHeight, max(minHeight, mainHeight))
        }

        if (mainHeight < height) {
            // Start (1) and unknown values give a shift of 0.
            val vshift = when (mainAlignment) {
                3 -> {
                    height - mainHeight
                }

                // Height 100 and mainHeight 42 add 29 to every y before flooring.
                2 -> {
                    (height - mainHeight) / 2
                }

                else -> 0f
            }
            if (vshift != 0.0f) {
                for (i in items.indices) {
                    val item = items[i]

                    item.y = floor(item.y + vshift)
                }
            }
        }
        // Emptied so the shared list keeps no items between calls.
        tempItems.clear()

        // A caller-supplied bounds object is reused and all four fields are overwritten.
        val bounds = bounds ?: LayoutBounds()
        // Case 7 reports the full width rather than the widest item plus insets.
        bounds.contentWidth = if (crossAlignment == 7) width else crossWidth
        bounds.contentHeight = mainHeight
        bounds.width = width
        bounds.height = height

        return bounds
    }

    fun setItemSpacing(itemSpacing: Float) {
        if (this.itemSpacing == itemSpacing) return
        this.itemSpacing = itemSpacing
        onChanged.fire(null)
    }

    fun setCrossAlignment(value: Int) {
        if (crossAlignment == value) return
        crossAlignment = value
        onChanged.fire(null)
    }

    /**
     * Through the four setters all four inset fields end up equal to value, with up to four
     * onChanged events.
     */
    fun setPadding(value: Float) {
        setCrossPaddingEnd(value)
        setMainPaddingStart(value)
        setCrossPaddingStart(value)
        setMainPaddingEnd(value)
    }

    fun setMainPaddingEnd(value: Float) {
        if (mainPaddingEnd == value) return
        mainPaddingEnd = value
        onChanged.fire(null)
    }

    /**
     * Writes mainPaddingStart, which layout uses as the left inset.
     */
    fun setCrossPaddingEnd(value: Float) {
        if (mainPaddingStart == value) return
        mainPaddingStart = value
        onChanged.fire(null)
    }

    /**
     * Writes crossPaddingEnd, which layout uses as the right inset.
     */
    fun setMainPaddingStart(value: Float) {
        if (crossPaddingEnd == value) return
        crossPaddingEnd = value
        onChanged.fire(null)
    }

    fun setCrossPaddingStart(value: Float) {
        if (crossPaddingStart == value) return
        crossPaddingStart = value
        onChanged.fire(null)
    }

    fun setMainAlignment(value: Int) {
        if (mainAlignment == value) return
        mainAlignment = value
        onChanged.fire(null)
    }
}
