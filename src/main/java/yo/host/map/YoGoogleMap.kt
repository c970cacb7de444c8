/*
 * Wraps a Google Maps SupportMapFragment behind the MapController interface and converts between
 * the SDK's LatLng, CameraPosition and projection types and the geo package's LatLng2, Keyframe
 * and VisibleRegion2. Startup goes through createMapAndLoadAsync: the map renderer is initialized
 * if the flag says so, a fragment is placed in the given view, and the getMapAsync callback stores
 * the GoogleMap, installs the click bridges and dispatches onMapReady. Nearly every other member
 * reads the lateinit map, so callers must wait for onMapReady first.
 */
package yo.host.map

import android.app.Activity
import android.graphics.Bitmap

import androidx.appcompat.app.AppCompatActivity

import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.maps.CameraUpdate
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Tile
import com.google.android.gms.maps.model.TileOverlayOptions
import com.google.android.gms.maps.model.TileProvider

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

import v4.Logger as YoLog
import app.core.Clock as YoMpThread

import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.ObjectEventListener

import geo.GeoBounds
import geo.FloatKeyframe as Keyframe
import geo.LatLng2
import geo.MapController
import geo.MapMarker
import geo.MapProjection
import geo.MarkerOptions2
import geo.ScreenPoint
import geo.MapUiSettings
import geo.VisibleRegion2

import tileoverlay.Overlay
import tileoverlay.YoTileOverlayOptions as TileOverlayOptions2

class YoGoogleMap(private val activity: Activity) : MapController {
    private var mapRendererInitialized = false
    private var mapRenderer: MapsInitializer.Renderer? = null
    private var isInvisibleOverlayTileLoadAllowed: Boolean = false
    override val supportsSettingMinMaxZoom: Boolean = true
    /**
     * The getter truncates the SDK's float zoom level, so 19.5 reads back as 19; the setter only
     * sets a preference on the map.
     */
    override var maxZoom: Int
        get() = this.map.maxZoomLevel.toInt()
        set(value) {
            YoLog.info(TAG, "maxZoom -> $value")
            this.map.setMaxZoomPreference(value.toFloat())
        }
    override var minZoom: Int
        get() = this.map.minZoomLevel.toInt()
        set(value) {
            YoLog.info(TAG, "minZoom -> $value")
            this.map.setMinZoomPreference(value.toFloat())
        }

    // always invoked in main thread
    var onMapClickListener: ((LatLng2) -> Unit)? = null
        /**
         * Callers change this only through setOnMapClickListener; the SDK listener installed in
         * loadMapAsync reads this field on every click, so a replaced listener takes effect
         * without registering anything new.
         */
        private set

    /**
     * Returning true consumes the marker click; with no listener the bridge in loadMapAsync
     * returns false to the SDK.
     */
    var onMarkerClickListener: ((MapMarker) -> Boolean)? = null
        private set
    internal val mainThreadScope = CoroutineScope(Dispatchers.Main)
    override val onMapReady = EventDispatcher() // dispatches always in main thread



    /**
     * Rebuilt from the SDK on every read, pairing the camera target with its float zoom.
     */
    override val cameraPosition: Keyframe
        get() {
            val p: CameraPosition = this.map.cameraPosition
            return Keyframe(convertToYoLatLng(p.target), p.zoom)
        }

    /**
     * The four corners are passed as farRight, nearRight, nearLeft and farLeft, after the bounds
     * built from southwest and northeast.
     */
    override val visibleRegion: VisibleRegion2
        get() {
            val visibleRegion = this.map.projection.visibleRegion

            return VisibleRegion2(
                    convertToYoLatLngBounds(visibleRegion.latLngBounds),
                    convertToYoLatLng(visibleRegion.farRight),
                    convertToYoLatLng(visibleRegion.nearRight),
                    convertToYoLatLng(visibleRegion.nearLeft),
                    convertToYoLatLng(visibleRegion.farLeft)
            )
        }

    /**
     * Set by createMapFragment before loadMapAsync reads it.
     */
    private lateinit var mapFragment: SupportMapFragment

    /**
     * Assigned only inside the getMapAsync callback; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var map: GoogleMap

    override val uISettings: MapUiSettings by lazy { YoGoogleMapUISettingsInstanceClosure2x1(this) }

    private var applyTransparencyToTiles: Boolean = false
    /**
     * Becomes true once map is assigned, letting dispose skip the map when it was never loaded.
     */
    private var initialized = false

    override fun createMapAndLoadAsync(viewId: Int) {
        if (!mapRendererInitialized) {
            // The callback receives the renderer actually chosen, which is kept in mapRenderer
            // before the fragment is created.
            MapsInitializer.initialize(this.activity, MapsInitializer.Renderer.LATEST) { renderer ->
                YoLog.info(TAG, "handleMapRendererInitialized: $renderer")
                mapRenderer = renderer
                doCreateMapAndLoadAsync(viewId)
            }
        } else {
            doCreateMapAndLoadAsync(viewId)
        }
    }

    private fun doCreateMapAndLoadAsync(viewId: Int) {
        this.createMapFragment(viewId)
        this.loadMapAsync()
    }

    private fun createMapFragment(viewId: Int) {
        // Throws ClassCastException unless the activity is an AppCompatActivity, since the support
        // fragment manager is needed.
        val activity = this.activity as AppCompatActivity
        val fragment = SupportMapFragment()
        // replace drops any fragment already in viewId, so repeated calls leave one map fragment
        // in that view.
        activity.supportFragmentManager.beginTransaction().replace(viewId, fragment).commit()
        this.mapFragment = fragment
    }

    override fun showErrorDialog() {
        // The status is queried again so the dialog reflects the current availability error.
        val result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this.activity)
        GoogleApiAvailability.getInstance().showErrorDialogFragment(this.activity, result, GOOGLE_API_ERROR_DIALOG_REQUEST_CODE)
    }

    override fun isMapServiceAvailable(): Boolean {
        val availability = GoogleApiAvailability.getInstance()
        // 0 is the success result of the availability check.
        return availability.isGooglePlayServicesAvailable(this.activity) == 0
    }

    override fun moveCamera(target: LatLng2, zoom: Float, animate: Boolean) {
        val cameraPositionBuilder = CameraPosition.Builder()
                .target(convertToGoogleLatLng(target))
        // A negative zoom such as -1 leaves zoom off the builder, so only the target is set
        // explicitly.
        if (zoom >= 0) {
            cameraPositionBuilder.zoom(zoom)
        }
        val cameraUpdate: CameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPositionBuilder.build())
        if (animate) {
            this.map.animateCamera(cameraUpdate)
        } else {
            this.map.moveCamera(cameraUpdate)
        }
    }

    /**
     * Unlike the Float overload this always jumps without animation; zoom 5 becomes 5.0f.
     */
    override fun moveCamera(target: LatLng2, zoom: Int) {
        val cameraPositionBuilder = CameraPosition.Builder()
                .target(convertToGoogleLatLng(target))
        if (zoom >= 0) {
            cameraPositionBuilder.zoom(zoom.toFloat())
        }
        val cameraUpdate: CameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPositionBuilder.build())
        this.map.moveCamera(cameraUpdate)
    }

    fun loadMapAsync() {
        // The SDK delivers this callback on the main thread, which is why onMapReady and the click
        // listeners run there.
        this.mapFragment.getMapAsync { googleMap ->
            this.map = googleMap
            googleMap.setOnMapClickListener { point -> this.onMapClickListener?.invoke(convertToYoLatLng(point)) }
            // The Elvis gives false when no listener is set, letting the SDK apply its default
            // marker handling.
            googleMap.setOnMarkerClickListener { marker -> this.onMarkerClickListener?.invoke(marker.toIMarker()) ?: false }
            // Set before dispatching so onMapReady handlers can already call dispose or use map.
            this.initialized = true
            this.onMapReady.dispatch(true)
        }
    }



    override fun dispose() {
        if (this.initialized) {
            // Detaches the listener set by setOnCameraChangeListener, then clear removes markers,
            // overlays and other shapes.
            this.map.setOnCameraMoveListener(null)
            this.map.clear()
        }
    }

    override fun loadStyle(resourceId: Int) {
        // Throws Resources.NotFoundException if resourceId is not a raw resource.
        val options = MapStyleOptions.loadRawResourceStyle(this.activity, resourceId)
        this.map.setMapStyle(options)
    }


    /**
     * Each call returns a new object that reads map.projection at conversion time, so it follows
     * the current camera.
     */
    override fun getMapProjection(): MapProjection = object : MapProjection {
        override fun fromScreenLocation(point: ScreenPoint): LatLng2 {
            val p = this@YoGoogleMap.map.projection.fromScreenLocation(point.toPoint())
            return convertToYoLatLng(p)
        }

        override fun toScreenLocation(latLng: LatLng2): ScreenPoint {
            val p = this@YoGoogleMap.map.projection.toScreenLocation(convertToGoogleLatLng(latLng))
            return p.toScreenPoint()
        }
    }

    override fun addMarkerFromResource(markerOptions: MarkerOptions2): MapMarker {
        val options = MarkerOptions()
        // Markers from both add methods get the same fixed 0.9 alpha.
        options.alpha(0.9f)
        val position = convertToGoogleLatLng(markerOptions.position)
        options.position(position)
        val bitmapDescriptor = BitmapDescriptorFactory.fromResource(markerOptions.iconResId)
        options.icon(bitmapDescriptor)
        // checkNotNull turns a null marker from the SDK into an IllegalStateException.
        return checkNotNull(this.map.addMarker(options)).toIMarker()
    }

    override fun addMarkerFromBitmap(markerOptions: MarkerOptions2): MapMarker {
        val options = MarkerOptions()
        // A title is set only when a label is given.
        markerOptions.label?.let {
            options.title(it)
        }
        options.alpha(0.9f)
        val position = convertToGoogleLatLng(markerOptions.position)
        options.position(position)
        // A missing bitmap throws IllegalStateException; a non-Bitmap object throws
        // ClassCastException.
        val bitmap: Bitmap = checkNotNull(markerOptions.bitmap) as Bitmap
        val bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(bitmap)
        options.icon(bitmapDescriptor)
        return checkNotNull(this.map.addMarker(options)).toIMarker()
    }

    override fun setOnCameraChangeListener(listener: ObjectEventListener<Keyframe>?) {
        // On each move event the listener gets a fresh Keyframe from cameraPosition; null removes
        // the SDK listener.
        if (listener == null) this.map.setOnCameraMoveListener(null)
        else this.map.setOnCameraMoveListener { listener.onEvent(this.cameraPosition) }
    }

    override fun getApplyTransparencyToTiles(): Boolean = this.applyTransparencyToTiles

    override fun isInvisibleOverlayTileLoadAllowed() = this.isInvisibleOverlayTileLoadAllowed


    override fun addTileOverlay(tileOverlayOptions: TileOverlayOptions2): Overlay {
        YoLog.debug(TAG, "addTileOverlay: $tileOverlayOptions")
        val options = TileOverlayOptions()
        options.visible(tileOverlayOptions.visible)
        options.transparency(tileOverlayOptions.transparency)
        // workInMainThread picks between running the provider through runBlocking and calling it
        // directly on the SDK's tile thread.
        val provider = if (tileOverlayOptions.workInMainThread) {
            val p = TileProvider { x, y, zoom -> // blocks the calling thread until the tile is ready
                runBlocking(block = YoGoogleMapAddTileOverlayTileProviderClosure1x1(this, tileOverlayOptions, x, y, zoom))
            }
            p
        } else {
            TileProvider { x, y, zoom -> // called in background by google
                check(!YoMpThread.getMainThread().isCurrentThread())
                // The provider's bytes are wrapped as a tile declared 256 by 256 pixels.
                Tile(256, 256, tileOverlayOptions.provider.getTile(x, y, zoom))
            }
        }
        options.tileProvider(provider)
        val overlay = checkNotNull(this.map.addTileOverlay(options))

        // Adapts the SDK overlay to the Overlay interface, forwarding each call directly.
        return object : Overlay{
            override fun setVisible(visible: Boolean) {overlay.isVisible = visible}
            override fun isVisible(): Boolean = overlay.isVisible
            override fun remove() = overlay.remove()
            override fun clearTileCache() = overlay.clearTileCache()
        }
    }

    override fun setOnMapClickListener(listener: ((LatLng2) -> Unit)?) {
        this.onMapClickListener = listener
    }

    override fun setOnMarkerClickListener(listener: ((MapMarker) -> Boolean)?) {
        this.onMarkerClickListener = listener
    }

    override fun onStart() {
    }

    override fun onStop() {
    }


    companion object {
        private const val TAG = "YoRadar::YoGoogleMap"
        /**
         * Passed to showErrorDialogFragment as the request code for the dialog's activity result.
         */
        const val GOOGLE_API_ERROR_DIALOG_REQUEST_CODE = 11
        /**
         * Copies latitude and longitude field by field; the other converters do the same in
         * reverse.
         */
        fun convertToGoogleLatLng(point: LatLng2) = LatLng(point.latitude, point.longitude)

        fun convertToYoLatLng(point: LatLng) = LatLng2(point.latitude, point.longitude)

        /**
         * Builds GeoBounds from the southwest and northeast corners, in that order.
         */
        fun convertToYoLatLngBounds(bounds: LatLngBounds) =
                GeoBounds(convertToYoLatLng(bounds.southwest), convertToYoLatLng(bounds.northeast))
    }


}
