// Stand-in for the Google Maps SDK (not served here): keeps the map's camera, zoom limits,
// markers and overlays, and draws nothing. Only the members the app calls.
package com.google.android.gms.maps

import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.TileOverlay
import com.google.android.gms.maps.model.TileOverlayOptions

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
    private val markers = mutableListOf<Marker>()
    private val overlays = mutableListOf<TileOverlay>()
    private var mapClickListener: OnMapClickListener? = null
    private var markerClickListener: OnMarkerClickListener? = null
    private var cameraMoveListener: OnCameraMoveListener? = null
    private var style: MapStyleOptions? = null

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
        val marker = Marker("m" + markers.size, options)
        markers.add(marker)
        return marker
    }

    fun addTileOverlay(options: TileOverlayOptions): TileOverlay? {
        val overlay = TileOverlay(options)
        overlays.add(overlay)
        return overlay
    }

    fun clear() {
        markers.clear()
        overlays.forEach { it.remove() }
        overlays.clear()
    }
}
