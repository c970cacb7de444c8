/*
 * Exposes the map's zoom-control and rotate-gesture switches as MapUiSettings. Each read or write
 * goes straight to owner.map.uiSettings, so nothing is cached and changes apply at once.
 */
package yo.host.map

import geo.MapUiSettings

class YoGoogleMapUISettingsInstanceClosure2x1 internal constructor(private val owner: YoGoogleMap) : MapUiSettings {

    override var zoomControlsEnabled: Boolean
        get() = owner.map.uiSettings.isZoomControlsEnabled
        set(value) {
            owner.map.uiSettings.isZoomControlsEnabled = value
        }

    override var rotateGesturesEnabled: Boolean
        get() = owner.map.uiSettings.isRotateGesturesEnabled
        set(value) {
            owner.map.uiSettings.isRotateGesturesEnabled = value
        }
}
