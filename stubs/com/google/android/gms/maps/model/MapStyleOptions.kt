// Stand-in for the Google Maps SDK (not served here): a map style read from a raw resource.
package com.google.android.gms.maps.model

import android.content.Context

class MapStyleOptions(val json: String) {
    companion object {
        @JvmStatic
        fun loadRawResourceStyle(context: Context, resourceId: Int): MapStyleOptions {
            val json = context.resources.openRawResource(resourceId).bufferedReader().use { it.readText() }
            return MapStyleOptions(json)
        }
    }
}
