/*
 * Records the child tiles added under each parent, keyed by the parent's x, y, zoom, time moment
 * and layer id. Every method is synchronized on the instance, so both maps change together.
 */
package app.tilecache

import radar.tiles.TileParams

class TileHierarchyCache {
    private val childrenByKey = HashMap<String, ArrayList<TileParams>>()
    private val parentByKey = HashMap<String, TileParams>()

    companion object HierarchyKeys {
        private fun keyOf(tile: TileParams): String {
            var x = tile.x
            var y = tile.y
            var z = tile.zoom
            val moment = tile.timeMoment
            val layerId = tile.api.layerId // use layer id for key
            return "x=" + x + ",y=" + y + ",z=" + z + ",time=" + moment + ",layer=" + layerId
        }
    }

    /**
     * Walks every parent's list in turn and returns the parent stored with the first list that
     * contains the tile; if no list contains it, including for a null tile, the result is null.
     */
    @Synchronized
    fun findParent(tile: TileParams?): TileParams? {
        var iterator = childrenByKey.keys.iterator()
        while (iterator.hasNext()) {
            val key = iterator.next()
            val children = childrenByKey[key]!!
            if (children.contains(tile)) {
                return parentByKey[key]
            }
        }
        return null
    }

    @Synchronized
    fun getChildren(parent: TileParams): List<TileParams>? {
        val key = keyOf(parent)
        return childrenByKey[key]
    }

    /**
     * A child already in the list is not added again; the parent stored for the key is the latest
     * one passed in.
     */
    @Synchronized
    fun addChild(parent: TileParams, child: TileParams) {
        val key = keyOf(parent)
        var children = childrenByKey[key]
        if (children == null) {
            children = ArrayList<TileParams>()
        }
        if (children.contains(child)) return
        children.add(child)
        childrenByKey[key] = children
        parentByKey[key] = parent
    }

    @Synchronized
    fun removeChildren(parent: TileParams) {
        val key = keyOf(parent)
        childrenByKey.remove(key)
        parentByKey.remove(key)
    }
}
