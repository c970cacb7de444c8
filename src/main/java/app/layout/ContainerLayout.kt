/*
 * Arranges a list of display objects in a single horizontal row and reports the resulting size.
 * layout makes up to three passes over the items. The first pass sets each x from a running cursor
 * and finds the tallest item. The second sets each y by crossAlignment once the row height is
 * known. The third shifts every x when the row is narrower than the final width and mainAlignment
 * is center or end. Outer offsets and size limits come from the LayoutInsets argument, while
 * paddings, spacing and alignments are fields changed through setters that fire onChanged only on
 * an actual change.
 */
package app.layout

import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import i18n.Strings
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil

class ContainerLayout: Layout {
    companion object {

    }

    /**
     * layout runs the cursor toward decreasing x only when this and Strings.isRtl are both true.
     */
    var mirrored = false

    private var crossPaddingStart = 0.0f
    private var crossPaddingEnd = 0.0f
    private var mainPaddingStart = 0.0f
    private var mainPaddingEnd = 0.0f
    /**
     * When true and layout is enabled, layout checks cachedSizes by item index instead of applying
     * fixedCrossPosition.
     */
    private var useCache = false
    private var itemSpacing = 0.0f
    private var onChanged = EventDispatcher()
    private val tempItems = ArrayList<DisplayObject>()
    // Cross axis: 1 start, 2 center, 3 end, 4 stretch
    private var crossAlignment = 1
    // Main axis: 5 start, 6 center, 7 end
    private var mainAlignment = 5
    private var layoutEnabled = true
    /**
     * When non-negative and caching is off, layout sets every item's width to this value.
     */
    private var fixedCrossPosition = -1f
    /**
     * Seeds the tallest-item search while layout is enabled; with an empty list the -1 default
     * carries into crossHeight.
     */
    private var fixedMainPosition = -1f
    private var itemLimit = 6


    private var cachedSizes = mutableMapOf<Int, Float>()
    override fun layout(
        items: ArrayList<DisplayObject>,
        insets: LayoutInsets?,
        bounds: LayoutBounds?
    ): LayoutBounds {
        val reversed = mirrored && Strings.isRtl
        // dir multiplies every main-axis step, so one loop serves both directions.
        val dir = if (reversed) -1f else 1f
        val paddingStart = insets?.x ?: 0f
        val paddingTop = insets?.y ?: 0f

        val minWidth = insets?.minWidth ?: 0f
        val minHeight = insets?.minHeight ?: 0f
        val maxWidth = insets?.maxWidth ?: Float.POSITIVE_INFINITY
        val maxHeight = insets?.maxHeight ?: Float.POSITIVE_INFINITY
        // NaN marks a size not fixed by the insets, to be derived from content below.
        var width = insets?.width ?: Float.NaN
        var height = insets?.height ?: Float.NaN


        tempItems.clear()
        var mainHeight = if (layoutEnabled) fixedMainPosition else 0f
        // With start padding 2 and paddingStart 0 the cursor begins at 2 going forward, or at -2
        // when reversed.
        var x = mainPaddingStart * dir + paddingStart
        for (i in items.indices) {
            val item = items[i]
            val itemWidth = DisplayUtil.getWidthOf(item)
            // In reverse the item's right edge sits at the cursor, so its left edge is the cursor
            // minus its width.
            item.x = if (reversed) floor(x) - itemWidth else floor(x)
            if (layoutEnabled) {
                if (useCache) {
                    // Requires an entry for index i, since the !! throws otherwise; a NaN entry is
                    // replaced by the measured width and onChanged fires.
                    if (cachedSizes[i]!!.isNaN()) {
                        cachedSizes[i] = itemWidth
                        onChanged.fire(null)
                    }
                } else {
                    if (fixedCrossPosition >=0) {
                        // The cursor step below still uses itemWidth measured before this resize.
                        DisplayUtil.setWidthOf(item, fixedCrossPosition)
                    }
                }
            }
            // Widths 10, 20, 30 with spacing 5 and start 2 put items at 2, 17 and 42 and leave x
            // at 77.
            x += (itemWidth + itemSpacing) * dir
            mainHeight = max(mainHeight, DisplayUtil.getHeightOf(item))
            if (layoutEnabled) tempItems.add(item)
        }

        val items = if (layoutEnabled) tempItems else items

        val crossHeight = mainHeight + crossPaddingStart + crossPaddingEnd
        if (height.isNaN()) {
            // The minimum is applied first, so a maxHeight below minHeight wins.
            height = min(maxHeight, max(minHeight, crossHeight))
        }
        for (i in items.indices) {
            val item = items[i]
            when (crossAlignment) {
                // Height 40, paddings 2 and 2 and an item of height 10 give y = floor(2 + 13) =
                // 15.
                2 -> {
                    item.y = floor(
                        paddingTop + crossPaddingStart + (height - crossPaddingStart - crossPaddingEnd - DisplayUtil.getHeightOf(
                            item
                        )) / 2
                    )
                }

                3 -> {
                    item.y = floor(
                        paddingTop + height - crossPaddingEnd - DisplayUtil.getHeightOf(
                            item
                        )
                    )
                }

                // Stretch also resizes each item, which is why contentHeight reports height for
                // this case.
                4 -> {
                    item.y = floor(paddingTop + crossPaddingStart)
                    DisplayUtil.setHeightOf(item, height - crossPaddingStart - crossPaddingEnd)
                }
                else -> {
                    item.y = floor(paddingTop + crossPaddingStart)
                }
            }
        }
        // Drops the spacing after the last item and adds the end padding: 77 - 5 + 3 = 75. abs
        // gives the same span when reversed. An empty list yields start padding minus spacing plus
        // end padding.
        val mainWidth = abs(x - itemSpacing * dir + mainPaddingEnd * dir - paddingStart)


        if (width.isNaN()) {
            width = min(maxWidth, max(minWidth, mainWidth))
        }

        if (mainWidth < width) {
            var vshift = 0.0f
            // Start (5) and unknown values leave vshift at 0.
            when(mainAlignment) {
                7 -> {
                    vshift = width-mainWidth
                }

                6 -> {
                    // Width 100 and mainWidth 75 add 12.5 to every x before flooring, in either
                    // direction.
                    vshift = (width-mainWidth)/2
                }
            }
            if (vshift != 0.0f) {
                for (i in items.indices) {
                    val item = items[i]
                    item.x = floor(item.x + vshift)
                }
            }
        }


        // Emptied so the shared list keeps no items between calls.
        tempItems.clear()

        // A caller-supplied bounds object is reused and all four fields are overwritten.
        val bounds = bounds ?: LayoutBounds()
        bounds.contentWidth = mainWidth
        bounds.contentHeight = if (crossAlignment == 4) height else crossHeight
        bounds.width = width
        bounds.height = height

        return bounds
    }

    fun setItemSpacing(itemSpacing: Float) {
        if (this.itemSpacing == itemSpacing) return
        this.itemSpacing = itemSpacing
        onChanged.fire(null)
    }

    fun setMainAlignment(value: Int) {
        if (mainAlignment == value) return
        mainAlignment = value
        onChanged.fire(null)
    }

    /**
     * Goes through the four setters, so onChanged can fire up to four times.
     */
    fun setPadding(value: Float) {
        setMainPaddingStart(value)
        setMainPaddingEnd(value)
        setCrossPaddingStart(value)
        setCrossPaddingEnd(value)
    }

    fun setCrossPaddingEnd(value: Float) {
        if (crossPaddingEnd == value) return
        crossPaddingEnd = value
        onChanged.fire(null)
    }

    fun setMainPaddingStart(value: Float) {
        if (mainPaddingStart == value) return
        mainPaddingStart = value
        onChanged.fire(null)
    }

    fun setMainPaddingEnd(value: Float) {
        if (mainPaddingEnd == value) return
        mainPaddingEnd = value
        onChanged.fire(null)
    }

    fun setCrossPaddingStart(value: Float) {
        if (crossPaddingStart == value) return
        crossPaddingStart = value
        onChanged.fire(null)
    }

    fun setCrossAlignment(value: Int) {
        if (crossAlignment == value) return
        crossAlignment = value
        onChanged.fire(null)
    }
}
