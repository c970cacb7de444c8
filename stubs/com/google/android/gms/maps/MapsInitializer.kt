// Stand-in for the Google Maps SDK (not served here): picks the map renderer. It answers with the
// legacy renderer, the one asked for or not.
package com.google.android.gms.maps

import android.content.Context

object MapsInitializer {
    enum class Renderer { LEGACY, LATEST }

    @JvmStatic
    fun initialize(context: Context, preferredRenderer: Renderer?, callback: OnMapsSdkInitializedCallback?): Int {
        callback?.onMapsSdkInitialized(Renderer.LEGACY)
        return 0
    }
}
