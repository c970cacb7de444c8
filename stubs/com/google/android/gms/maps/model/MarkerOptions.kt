// Stand-in for the Google Maps SDK (not served here): how a marker is to be drawn, only the members the app calls.
package com.google.android.gms.maps.model

class MarkerOptions {
    var alpha = 1f
        private set
    var position: LatLng? = null
        private set
    var icon: BitmapDescriptor? = null
        private set
    var title: String? = null
        private set

    fun alpha(alpha: Float): MarkerOptions {
        this.alpha = alpha
        return this
    }

    fun position(position: LatLng): MarkerOptions {
        this.position = position
        return this
    }

    fun icon(icon: BitmapDescriptor?): MarkerOptions {
        this.icon = icon
        return this
    }

    fun title(title: String?): MarkerOptions {
        this.title = title
        return this
    }
}
