/*
 * Keeps a lazily built catalog of locales and switches the app to one of them. applyLocale loads
 * that locale's raw strings into the host locale controller and resets the string locale and
 * resource cache. It then posts unit-system and time-format changes to the clock thread.
 * findLocaleInfo resolves a locale string to an entry by tag, then by language alias.
 */
package app.location2

import app.i18n.ResourceCache
import i18n.Strings
import app.core.ActivityProvider
import app.core.Clock
import app.core.Log2
import app.startup.Host
import app.time.TimeFormatHolder
import app.time.TimeFormat
import app.units.UnitSystems
import yo.app.R

object LocaleCatalog {
    /**
     * Built once on first access; the JVM name avoids a clash with getLocales().
     */
    @get:JvmName("getLocalesProperty") private val locales by lazy { createLocales() }

    /**
     * Builds a single entry keyed by shot id; ids missing here fall back to defaultCityNames in
     * getCityName.
     */
    private fun createLocales(): ArrayList<LocaleInfo> {
        val list = arrayListOf<LocaleInfo>()
        list.add(
            LocaleInfo().apply {
                tag = "ru"
                cityNames["1"] = "Екатеринбург"
                cityNames["3"] = "Нью-Йорк"
                cityNames["4"] = "Бали"
                cityNames["5"] = "Токио"
                cityNames["6"] = "Прага"
                cityNames["7"] = "Мансфилд"
                cityNames["8"] = "Инсбрук"
                cityNames["9"] = "Москва"
                cityIds["9"] = "2532"
                cityNames["10"] = "Будапешт"
                cityNames["11"] = "Екатеринбург"
                cityNames["12"] = "Екатеринбург"
                cityNames["village_summer"] = "Рязань"
                cityNames["village_disaster"] = "Рязань"
                country = "russia"
            }
        )
        return list
    }

    @JvmStatic
    fun applyLocale(localeInfo: LocaleInfo) {
        // The alias takes precedence over the tag as the resource key; with neither, this throws.
        val name = localeInfo.alias ?: localeInfo.tag
        ?: throw IllegalStateException("Required value was null.")
        val context = ActivityProvider.getContext()
        var localeId = R.raw.locale
        // An unknown name is logged, and the method returns before any strings or settings change.
        val id = RawLocaleIds.localeIds()[name]
        if (id != null) {
            localeId = id
        } else {
            Log2.log("locale not found, $name")
            return
        }
        val stream = context.resources.openRawResource(localeId)
        Host.localeController.loadStrings(stream, name)
        Strings.setLocale(name)
        ResourceCache.clearCache()
        val country = localeInfo.country ?: "metric"
        // Runs on the clock thread after the string switch above; a locale without a country gets
        // the metric unit system.
        Clock.getThreadController().post {
            UnitSystems.setCurrent(country)
            var format = TimeFormat.parse("H:mm:ss")
            if (localeInfo.tag == "en_us") {
                format = TimeFormat.parse("h:mm:ss")
            }
            if (format == null) {
                throw IllegalStateException("Required value was null.")
            }
            TimeFormatHolder.format = format
        }
    }

    fun findLocaleInfo(locale: String): LocaleInfo {
        // For example "en-US" becomes tag "en_us". An exact tag match returns at once, while an
        // alias match is kept and the last one found wins.
        val tag = locale.replace("-", "_").lowercase()
        val alias = Strings.getLanguage(locale)

        val list = getLocales()
        val n = list.size
        var result: LocaleInfo? = null
        for (i in 0..<n) {
            val info = list[i]
            if (info.tag == tag) return info
            val localAlias = info.alias ?: info.tag
            if (localAlias == alias) {
                result = info
            }
        }
        // With no match the first entry is returned; an empty list would throw here.
        return result ?: list[0]
    }

    fun getLocales(): ArrayList<LocaleInfo> {
        return locales
    }

    class LocaleInfo {

        @JvmField
        var tag: String? = null
        @JvmField
        var alias: String? = null
        @JvmField
        var country: String? = null
        val cityNames: MutableMap<String, String> = mutableMapOf()
        val cityIds: MutableMap<String, String> = mutableMapOf()

        /**
         * Throws when the id is in neither this locale's names nor the default table.
         */
        fun getCityName(shotId: String): String {
            val name = cityNames[shotId] ?: defaultCityNames[shotId]
            if (name == null) {
                throw IllegalStateException("Required value was null.")
            }
            return name
        }

        companion object {
            private val defaultCityNames = mapOf("1" to "Oxford", "2" to "Oxford", "3" to "New York", "4" to "Bali", "5" to "Tokyo", "6" to "Prague", "7" to "Mansfield", "8" to "Innsbruck", "9" to "New York", "10" to "Budapest", "11" to "Oxford", "12" to "Oxford", "13" to "Prague", "ocean_sunrise" to "Atlantic Ocean")
        }
    }
}
