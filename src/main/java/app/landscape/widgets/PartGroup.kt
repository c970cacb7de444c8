package app.landscape.widgets

import landscape.LandscapeContext
import landscape2.Landscape
import landscape2.LandscapePart

/**
 * The landscape's season group: it holds the parts of a landscape, which read the nodes of the
 * season sprite tree it loads as its preload. A failed load leaves it, and so its parts, unattached.
 */
open class PartGroup(path: String? = null) : SpriteTreeSeasonBook(path ?: "season") {
    /** The layer of the landscape the group was set up in; -1 before [attach]. */
    var layer = -1
        private set

    private var tag: String? = null

    private var partContext: LandscapeContext? = null

    /** Binds the group to [landscape], in its [layer], before parts are added to it. */
    fun attach(landscape: Landscape, layer: Int) {
        this.landscape = landscape
        this.layer = layer
        context = landscape.context
    }

    fun attachTo(landscape: Landscape, layer: Int) = attach(landscape, layer)

    fun setup(landscape: Landscape, layer: Int) = attach(landscape, layer)

    fun addDebugHelper(landscape: Landscape, layer: Int) = attach(landscape, layer)

    public override fun add(child: LandscapePart) = addChild2(child)


    fun setTag(value: String?) {
        tag = value
    }

    fun getTag(): String? = tag

    /** A context for the group's parts in place of the landscape's; null for the landscape's. */
    fun setPartContext(value: LandscapeContext?) {
        partContext = value
        if (value != null) context = value
    }
}
