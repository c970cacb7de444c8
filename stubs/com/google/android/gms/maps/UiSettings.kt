// Stand-in for the Google Maps SDK (not served here): the map's own controls, only the members the app calls.
package com.google.android.gms.maps

class UiSettings internal constructor() {
    var isZoomControlsEnabled = false
    var isRotateGesturesEnabled = true
}
