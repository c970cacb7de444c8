/*
 * Tile provider that returns the same byte array for every coordinate and zoom, reporting each
 * requested zoom to an optional listener first; dispose does nothing.
 */
package radar.tiles

import tileoverlay.TileProvider2

class BytesTileProvider(private val tileBytes: ByteArray) : TileProvider2 {
    private var listener: ((Int) -> Unit)? = null

    fun setListener(listener: ((Int) -> Unit)?) {
        this.listener = listener
    }

    override fun getTile(x: Int, y: Int, zoom: Int): ByteArray {
        this.listener?.invoke(zoom)
        return this.tileBytes
    }

    override fun dispose() {}
}
