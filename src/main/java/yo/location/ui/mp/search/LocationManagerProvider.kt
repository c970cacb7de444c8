/*
 * Singleton function object that reads YoModel's location manager anew on each call instead of
 * storing it.
 */
package yo.location.ui.mp.search

import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationManager

/**
 * Provides the location manager from YoModel.
 */
internal object LocationManagerProvider: () -> LocationManager {

    override operator fun invoke(): LocationManager {
        return YoModel.locationManager;
    }
}
