package app.main

/**
 * What the window was launched with: a local day and a local time to show instead of live time,
 * and the location to open at. 0 (or a null location) means unset, and the window then goes live
 * at its selected location as usual.
 */
class LaunchArgs(
    @JvmField var localDay: Long = 0L,
    @JvmField var localTime: Long = 0L,
    @JvmField var locationId: String? = null,
)
