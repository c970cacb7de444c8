// Stand-in for the Google Maps SDK (not served here): a marker on the map, only the members the app calls.
package com.google.android.gms.maps.model

class Marker internal constructor(val id: String, val options: MarkerOptions) {
    var isVisible = true

    var isInfoWindowShown = false
        private set

    fun showInfoWindow() {
        isInfoWindowShown = true
    }
}
