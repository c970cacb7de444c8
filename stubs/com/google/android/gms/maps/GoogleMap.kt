// Stand-in for the Google Maps SDK (not served here): keeps the map's camera, zoom limits,
// markers and overlays, and draws nothing. As the SDK does, it asks each visible tile overlay's
// provider for the tiles in view, on a thread of its own, and takes a tap on a marker or the map.
// Only the members the app calls, and what it shows (markers, overlays).
package com.google.android.gms.maps

import android.graphics.Point
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.TileOverlay
import com.google.android.gms.maps.model.TileOverlayOptions
import java.util.concurrent.Executors
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.tan

class GoogleMap internal constructor(private val width: Int, private val height: Int) {
    fun interface OnMapClickListener {
        fun onMapClick(point: LatLng)
    }

    fun interface OnMarkerClickListener {
        fun onMarkerClick(marker: Marker): Boolean
    }

    fun interface OnCameraMoveListener {
        fun onCameraMove()
    }

    var minZoomLevel = 2f
        private set
    var maxZoomLevel = 21f
        private set
    var cameraPosition = CameraPosition(LatLng(0.0, 0.0), 2f)
        private set
    val uiSettings = UiSettings()
    private val markerList = mutableListOf<Marker>()
    private val overlays = mutableListOf<TileOverlay>()
    private var mapClickListener: OnMapClickListener? = null
    private var markerClickListener: OnMarkerClickListener? = null
    private var cameraMoveListener: OnCameraMoveListener? = null
    private var style: MapStyleOptions? = null
    private val tileThread by lazy { Executors.newSingleThreadExecutor { Thread(it, "map tiles").apply { isDaemon = true } } }

    /** The markers on the map, in the order they were added. */
    val markers: List<Marker>
        get() = markerList.toList()

    /** The tile overlays on the map, in the order they were added. */
    val tileOverlays: List<TileOverlay>
        get() = overlays.toList()

    val projection: Projection
        get() = Projection(cameraPosition, width, height)

    fun setMinZoomPreference(zoom: Float) {
        minZoomLevel = zoom
    }

    fun setMaxZoomPreference(zoom: Float) {
        maxZoomLevel = zoom
    }

    fun moveCamera(update: CameraUpdate) {
        val p = update.cameraPosition
        cameraPosition = CameraPosition(p.target, p.zoom.coerceIn(minZoomLevel, maxZoomLevel))
        cameraMoveListener?.onCameraMove()
        overlays.forEach(::loadTiles)
    }

    fun animateCamera(update: CameraUpdate) {
        moveCamera(update)
    }

    fun setOnMapClickListener(listener: OnMapClickListener?) {
        mapClickListener = listener
    }

    fun setOnMarkerClickListener(listener: OnMarkerClickListener?) {
        markerClickListener = listener
    }

    fun setOnCameraMoveListener(listener: OnCameraMoveListener?) {
        cameraMoveListener = listener
    }

    fun setMapStyle(style: MapStyleOptions?): Boolean {
        this.style = style
        return true
    }

    fun addMarker(options: MarkerOptions): Marker? {
        val marker = Marker("m" + markerList.size, options)
        markerList.add(marker)
        return marker
    }

    fun addTileOverlay(options: TileOverlayOptions): TileOverlay? {
        val overlay = TileOverlay(options, ::loadTiles)
        overlays.add(overlay)
        loadTiles(overlay)
        return overlay
    }

    fun clear() {
        markerList.clear()
        overlays.forEach { it.remove() }
        overlays.clear()
    }

    /**
     * A tap at view pixel [x], [y]: on the last added visible marker whose icon (its bottom centre
     * on the marker's position) covers it, else on the map. A marker that its listener does not
     * take shows its info window.
     */
    internal fun tap(x: Int, y: Int) {
        val marker = markerList.lastOrNull { it.isVisible && covers(it, x, y) }
        if (marker == null) {
            mapClickListener?.onMapClick(projection.fromScreenLocation(Point(x, y)))
        } else if (markerClickListener?.onMarkerClick(marker) != true) {
            marker.showInfoWindow()
        }
    }

    private fun covers(marker: Marker, x: Int, y: Int): Boolean {
        val p = projection.toScreenLocation(marker.options.position ?: return false)
        val icon = marker.options.icon?.bitmap
        val width = icon?.width ?: DEFAULT_ICON_SIZE
        val height = icon?.height ?: DEFAULT_ICON_SIZE
        return abs(x - p.x) <= width / 2 && y <= p.y && y >= p.y - height
    }

    /** Asks a visible overlay's provider, on the tile thread, for each tile in view that it has not been asked for. */
    private fun loadTiles(overlay: TileOverlay) {
        if (!overlay.isVisible || overlay.isRemoved) return
        val provider = overlay.options.tileProvider ?: return
        val zoom = cameraPosition.zoom.toInt()
        val n = 1 shl zoom
        val bounds = projection.visibleRegion.latLngBounds
        for (x in tileX(bounds.southwest.longitude, n)..tileX(bounds.northeast.longitude, n)) {
            for (y in tileY(bounds.northeast.latitude, n)..tileY(bounds.southwest.latitude, n)) {
                val ask = overlay.ask(x, y, zoom) ?: continue
                tileThread.execute { ask(provider.getTile(x, y, zoom)) }
            }
        }
    }

    private fun tileX(longitude: Double, n: Int) = ((longitude + 180.0) / 360.0 * n).toInt().coerceIn(0, n - 1)

    private fun tileY(latitude: Double, n: Int): Int {
        val r = latitude * PI / 180.0
        return ((1.0 - ln(tan(r) + 1.0 / cos(r)) / PI) / 2.0 * n).toInt().coerceIn(0, n - 1)
    }

    private companion object {
        const val DEFAULT_ICON_SIZE = 48
    }
}
