// Stand-in for the Google Maps SDK (not served here): told which renderer the maps SDK chose.
package com.google.android.gms.maps

fun interface OnMapsSdkInitializedCallback {
    fun onMapsSdkInitialized(renderer: MapsInitializer.Renderer)
}
