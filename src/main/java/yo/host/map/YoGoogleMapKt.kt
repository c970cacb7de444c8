/*
 * Adapts Google Maps types to the app's geo types. A Marker becomes a MapMarker whose id,
 * visibility and bubble act on the live marker, and screen points convert to Point and back.
 */
package yo.host.map

import android.graphics.Point

import com.google.android.gms.maps.model.Marker

import geo.MapMarker
import geo.ScreenPoint

internal fun Marker.toIMarker(): MapMarker {
    val owner = this
    // The wrapper keeps no state of its own, so visibility set through it or on the marker is seen
    // from both sides.
    return object : MapMarker {
        override val id: String
            get() = owner.id

        override var isVisible: Boolean
            get() = owner.isVisible
            set(value) {
                owner.isVisible = value
            }

        override fun showBubble() {
            owner.showInfoWindow()
        }
    }
}

internal fun ScreenPoint.toPoint(): Point {
    return Point(this.x, this.y)
}

internal fun Point.toScreenPoint(): ScreenPoint {
    return ScreenPoint(x, y)
}

private const val TILE_SIZE = 256
private const val LOG_TAG = "YoRadar::YoGoogleMap"
