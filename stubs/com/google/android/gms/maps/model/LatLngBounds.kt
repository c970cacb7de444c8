// Stand-in for the Google Maps SDK (not served here): a rectangle of map positions, only the members the app calls.
package com.google.android.gms.maps.model

data class LatLngBounds(@JvmField val southwest: LatLng, @JvmField val northeast: LatLng)
