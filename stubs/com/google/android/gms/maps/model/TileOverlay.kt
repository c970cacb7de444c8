// Stand-in for the Google Maps SDK (not served here): a tile overlay on the map, only the members the app calls.
package com.google.android.gms.maps.model

class TileOverlay internal constructor(val options: TileOverlayOptions) {
    var isVisible = options.isVisible

    var isRemoved = false
        private set

    fun remove() {
        isRemoved = true
    }

    fun clearTileCache() {
    }
}
