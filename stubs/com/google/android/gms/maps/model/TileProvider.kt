// Stand-in for the Google Maps SDK (not served here): gives the image of a tile overlay's tile.
package com.google.android.gms.maps.model

fun interface TileProvider {
    fun getTile(x: Int, y: Int, zoom: Int): Tile?
}
