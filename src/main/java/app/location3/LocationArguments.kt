package app.location3

import android.os.Bundle
import locationsettings.LocationParams

/**
 * Reads the location arguments out of a [Bundle].
 */
abstract class LocationArguments {

    companion object {
        /**
         * Create instance of the params from bundle.
         */
        fun fromBundle(bundle: Bundle): LocationParams {
            // Only delegates. A missing location id fails inside readArguments.
            return readArguments(bundle)
        }

        /**
         * The location id is required, the home flag defaults to false.
         */
        private fun readArguments(bundle: Bundle): LocationParams {
            // The location id is required, so a bundle without "extra_location_id" throws
            // IllegalStateException here.
            val locationId = checkNotNull(bundle.getString("extra_location_id"))
            // A missing home flag reads as false.
            val isHome = bundle.getBoolean("extra_is_home", false)
            return LocationParams(locationId, isHome)
        }
    }
}
