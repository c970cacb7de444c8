// Stand-in for the Google Maps SDK (not served here): how a tile overlay is to be drawn, only the members the app calls.
package com.google.android.gms.maps.model

class TileOverlayOptions {
    var isVisible = true
        private set
    var transparency = 0f
        private set
    var tileProvider: TileProvider? = null
        private set

    fun visible(visible: Boolean): TileOverlayOptions {
        isVisible = visible
        return this
    }

    fun transparency(transparency: Float): TileOverlayOptions {
        this.transparency = transparency
        return this
    }

    fun tileProvider(tileProvider: TileProvider): TileOverlayOptions {
        this.tileProvider = tileProvider
        return this
    }
}
