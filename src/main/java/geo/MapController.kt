package geo

import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.ObjectEventListener
import tileoverlay.Overlay
import tileoverlay.YoTileOverlayOptions

/**
 * A map shown in the app, whatever service draws it: the camera, markers, tile overlays and the
 * map's own controls.
 */
interface MapController {
    /**
     * False where the map ignores min and max zoom, so callers keep the zoom in range themselves.
     */
    val supportsSettingMinMaxZoom: Boolean

    var maxZoom: Int

    var minZoom: Int

    /**
     * Dispatches once the map has loaded and may be used, always on the main thread.
     */
    val onMapReady: EventDispatcher

    /**
     * The map point at the view's centre, with the zoom level as value.
     */
    val cameraPosition: FloatKeyframe

    val visibleRegion: VisibleRegion2

    val uISettings: MapUiSettings

    /**
     * Creates the map inside the view of the given id and loads it; onMapReady tells when it is
     * ready.
     */
    fun createMapAndLoadAsync(viewId: Int)

    fun showErrorDialog()

    fun isMapServiceAvailable(): Boolean

    /**
     * A negative zoom leaves the zoom unset.
     */
    fun moveCamera(target: LatLng2, zoom: Float, animate: Boolean)

    fun moveCamera(target: LatLng2, zoom: Int)

    fun dispose()

    fun loadStyle(resourceId: Int)

    fun getMapProjection(): MapProjection

    fun addMarkerFromResource(markerOptions: MarkerOptions2): MapMarker

    fun addMarkerFromBitmap(markerOptions: MarkerOptions2): MapMarker

    fun setOnCameraChangeListener(listener: ObjectEventListener<FloatKeyframe>?)

    fun getApplyTransparencyToTiles(): Boolean

    fun isInvisibleOverlayTileLoadAllowed(): Boolean

    fun addTileOverlay(tileOverlayOptions: YoTileOverlayOptions): Overlay

    fun setOnMapClickListener(listener: ((LatLng2) -> Unit)?)

    fun setOnMarkerClickListener(listener: ((MapMarker) -> Boolean)?)

    fun onStart()

    fun onStop()
}
