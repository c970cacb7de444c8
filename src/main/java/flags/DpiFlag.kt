package flags

import app.flags.AppBuildInfo

/**
 * The device's density bucket as an index into DensityUtils' tables: 0 ldpi, 1 mdpi, 2 hdpi,
 * 3 xhdpi, 4 xxhdpi, 5 xxxhdpi (the bucket whose dpi is nearest above the device's).
 */
object DpiFlag {
    @JvmStatic
    fun index(): Int {
        val dpi = AppBuildInfo.densityDpi
        return when {
            dpi <= 120 -> 0
            dpi <= 160 -> 1
            dpi <= 240 -> 2
            dpi <= 320 -> 3
            dpi <= 480 -> 4
            else -> 5
        }
    }
}
