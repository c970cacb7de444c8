package geolocation

import android.content.pm.PackageManager
import app.android.DeviceUtils
import app.core.ActivityProvider

/**
 * The device's location service as the location search sees it: whether it is switched on, and
 * whether the device is restricted, that is has no location feature of its own (a TV box, say),
 * where the search always asks for the permission and offers the settings.
 */
object LocationServices {
    @JvmStatic
    fun isEnabled(): Boolean = DeviceUtils.isLocationEnabled(ActivityProvider.context)

    @JvmStatic
    fun isRestrictedDevice(): Boolean =
        !ActivityProvider.context.packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION)
}
