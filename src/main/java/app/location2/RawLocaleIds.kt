package app.location2

import yo.app.R

/**
 * The raw resources that hold a locale's strings, by locale name. A locale missing here has no
 * strings of its own in the app's resources.
 */
object RawLocaleIds {
    @JvmStatic
    fun localeIds(): Map<String, Int> = mapOf("en" to R.raw.locale_en)
}
