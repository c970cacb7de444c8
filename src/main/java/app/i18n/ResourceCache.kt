package app.i18n

import i18n.DateNames

/**
 * The localized texts kept between uses. [clearCache] is called once a new locale is loaded, so
 * that they are built again in the new language (the month and weekday names).
 */
object ResourceCache {
    @JvmStatic
    fun clearCache() {
        DateNames.update()
    }
}
