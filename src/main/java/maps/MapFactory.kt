package maps

import android.app.Activity
import geo.MapController

/** Makes the map view's controller for an activity; the app installs one at start-up. */
interface MapFactory {
    fun createMap(activity: Activity): MapController

    fun createMapController(activity: Activity): MapController = createMap(activity)
}
