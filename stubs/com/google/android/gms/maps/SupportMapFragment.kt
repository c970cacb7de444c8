// Stand-in for the Google Maps SDK (not served here): the fragment that shows a map. Without the
// maps service it shows nothing and its map never becomes ready, as on a device that lacks it.
package com.google.android.gms.maps

import androidx.fragment.app.Fragment

class SupportMapFragment : Fragment() {
    private val callbacks = mutableListOf<OnMapReadyCallback>()

    /**
     * Keeps the callback; no map is delivered here.
     */
    fun getMapAsync(callback: OnMapReadyCallback) {
        callbacks.add(callback)
    }
}
