// Stand-in for the Google Maps SDK (not served here): converts between map positions and view
// pixels with the Web Mercator projection (256-pixel world at zoom 0), centred on the camera.
package com.google.android.gms.maps

import android.graphics.Point
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.VisibleRegion
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.tan

/**
 * Places a position and the camera target on a Mercator world 256 × 2^zoom pixels wide and offsets
 * the difference from the view's centre; fromScreenLocation inverts this. The real SDK sizes that
 * world in dp, not pixels.
 */
class Projection internal constructor(
    private val camera: CameraPosition,
    private val width: Int,
    private val height: Int
) {
    private val worldSize = 256.0 * 2.0.pow(camera.zoom.toDouble())

    private fun worldX(lng: Double) = (lng + 180.0) / 360.0 * worldSize

    private fun worldY(lat: Double): Double {
        val r = lat * PI / 180.0
        return (1.0 - ln(tan(r) + 1.0 / kotlin.math.cos(r)) / PI) / 2.0 * worldSize
    }

    fun toScreenLocation(location: LatLng): Point {
        val x = worldX(location.longitude) - worldX(camera.target.longitude) + width / 2.0
        val y = worldY(location.latitude) - worldY(camera.target.latitude) + height / 2.0
        return Point(x.roundToInt(), y.roundToInt())
    }

    fun fromScreenLocation(point: Point): LatLng {
        val wx = point.x - width / 2.0 + worldX(camera.target.longitude)
        val wy = point.y - height / 2.0 + worldY(camera.target.latitude)
        val lng = wx / worldSize * 360.0 - 180.0
        val n = PI * (1.0 - 2.0 * wy / worldSize)
        val lat = atan(0.5 * (exp(n) - exp(-n))) * 180.0 / PI
        return LatLng(lat, lng)
    }

    val visibleRegion: VisibleRegion
        get() {
            val nearLeft = fromScreenLocation(Point(0, height))
            val nearRight = fromScreenLocation(Point(width, height))
            val farLeft = fromScreenLocation(Point(0, 0))
            val farRight = fromScreenLocation(Point(width, 0))
            return VisibleRegion(nearLeft, nearRight, farLeft, farRight, LatLngBounds(nearLeft, farRight))
        }
}
