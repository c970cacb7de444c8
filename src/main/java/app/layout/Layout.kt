package app.layout

import rs.lib.mp.pixi.DisplayObject

/**
 * Places a container's items (sets their x and y, and the size of those it stretches) and
 * tells the size that the container takes. Results go into bounds when one is given, else into
 * a new one; either way it is returned.
 */
interface Layout {
    fun layout(items: ArrayList<DisplayObject>, insets: LayoutInsets?, bounds: LayoutBounds?): LayoutBounds
}
