package app

import app.flags.LayoutSizeResolver

/**
 * What the app runs on, as the ui loaders read it. [Platform.version] is the density index of the
 * device (DensityUtils' table: 0 ldpi, 1 mdpi, 2 hdpi, 3 xhdpi, 4 xxhdpi, 5 xxxhdpi), which picks
 * the variant of the ui assets to load.
 */
object AppInfo {
    class Platform {
        val version: Int
            get() = LayoutSizeResolver.getDpi()
    }

    @JvmField
    val platform = Platform()
}
