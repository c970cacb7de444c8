// Stand-in for the Google Maps SDK (not served here): one overlay tile's image, only the members the app calls.
package com.google.android.gms.maps.model

class Tile(@JvmField val width: Int, @JvmField val height: Int, @JvmField val data: ByteArray?)
