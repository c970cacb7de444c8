/*
 * Holds a tile overlay's provider, transparency, visibility, id and threading flag.
 */
package tileoverlay

data class YoTileOverlayOptions(
    val provider: TileProvider2,
    val transparency: Float = 0.0f,
    val visible: Boolean = true,
    private val id: String, val workInMainThread: Boolean = true
)
