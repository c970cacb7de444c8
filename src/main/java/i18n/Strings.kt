package i18n

import java.net.URLEncoder
import java.util.Locale
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * The app's string table: looks up the text for an English key in the strings of the current
 * locale, then in the English strings, and falls back to the key itself. Locale ids are written
 * "language_COUNTRY" ("pt_BR"); the Chinese scripts are the languages "chs" and "cht".
 */
object Strings {
    const val APP_NAME = "YoWindow"

    private const val ENGLISH = "en"

    private val RTL_LANGUAGES = setOf("ar", "fa", "he", "ur")

    private val tables = HashMap<String, JsonObject>()

    private var localeId: String? = null

    private var language: String? = null

    /** The task that loads the locale's strings at start-up. */
    @JvmStatic
    var localeLoadTask: Any? = null

    @JvmStatic
    val loadTask: Any?
        get() = localeLoadTask

    /** The locale id that is being loaded, while it is not applied yet. */
    @JvmStatic
    var pendingLocale: String? = null

    /** Text is laid out by Android instead of the bitmap fonts. */
    @JvmStatic
    var useAndroidTextLayout = false

    @JvmStatic
    var alternateLayout = false

    /** Fired after the locale or its strings change. */
    @JvmStatic
    val onChange = LocaleSignal()

    @JvmStatic
    val onChanged: LocaleSignal
        get() = onChange

    @JvmStatic
    val changed: LocaleSignal
        get() = onChange

    @JvmStatic
    val localeChanged: LocaleSignal
        get() = onChange

    @JvmStatic
    val onLocaleChange: LocaleSignal
        get() = onChange

    @JvmStatic
    val localeEvents: LocaleSignal
        get() = onChange

    @JvmStatic
    val labels = Labels()

    // ---- lookup

    @JvmStatic
    fun getOrNull(key: String?): String? {
        if (key == null) return null
        val id = localeId
        if (id != null) {
            lookUp(id, key)?.let { return it }
            trimRegion(id).let { lang -> if (lang != id) lookUp(lang, key)?.let { return it } }
        }
        return lookUp(ENGLISH, key)
    }

    private fun lookUp(table: String, key: String): String? {
        val value = tables[table]?.get(key) as? JsonPrimitive ?: return null
        return if (value.isString) value.content else null
    }

    @JvmStatic
    fun translateOrNull(key: String?): String? = getOrNull(key)

    @JvmStatic
    fun get(key: String?): String = getOrNull(key) ?: key ?: ""

    @JvmStatic
    fun localize(key: String?): String = get(key)

    @JvmStatic
    fun localized(key: String?): String = get(key)

    @JvmStatic
    fun translate(key: String?): String = get(key)

    /** Looks the pattern up, then puts the arguments in place of {0}, {1}... */
    @JvmStatic
    fun format(pattern: String?, vararg args: Any?): String {
        var s = get(pattern)
        for (i in args.indices) {
            s = s.replace("{$i}", args[i].toString())
        }
        return s
    }

    @JvmStatic
    fun localizeFormat(pattern: String?, vararg args: Any?): String = format(pattern, *args)

    @JvmStatic
    fun translateFormat(pattern: String?, vararg args: Any?): String = format(pattern, *args)

    /** Stores the strings of one locale (or "en"); the current strings are replaced. */
    @JvmStatic
    fun setStrings(locale: String, json: JsonObject) {
        tables[locale] = json
        onChange.fire()
    }

    // ---- fixed labels

    @JvmStatic
    fun appName(): String = APP_NAME

    @JvmStatic
    fun getAppName(): String = APP_NAME

    @JvmStatic
    fun title(): String = get("Settings")

    @JvmStatic
    fun settingsTitle(): String = get("Settings")

    @JvmStatic
    fun settingsLabel(): String = get("Settings")

    @JvmStatic
    fun getDefault(): String = get("Unlock")

    @JvmStatic
    fun getDefaultButtonText(): String = get("Done")

    @JvmStatic
    fun getWidgetButtonText(): String = get("Save")

    /** The number written for the current locale. */
    @JvmStatic
    fun getNumeric(n: Int): String = String.format(localeOf(getLanguage() ?: ENGLISH), "%d", n)

    @JvmStatic
    fun hintText(days: Int): String = format("Watch a video to use the landscape for {0} days", getNumeric(days))

    /** A duration in seconds, as the milliseconds a message stays on screen. */
    @JvmStatic
    fun durationText(seconds: Int): Int = seconds * 1000

    class Labels {
        fun watchVideo(): String = get("Watch video")
    }

    // ---- locale

    @JvmStatic
    fun setLocale(id: String?) {
        localeId = id
        onChange.fire()
    }

    @JvmStatic
    fun setLocaleId(id: String?) = setLocale(id)

    @JvmStatic
    fun setLanguage(lang: String?) {
        language = if (lang == null) null else trimRegion(lang)
    }

    @JvmStatic
    fun setLang(lang: String?) = setLanguage(lang)

    @JvmStatic
    fun getLocale(): String? = localeId

    @JvmStatic
    fun locale(): String? = localeId

    @JvmStatic
    fun currentLocale(): String? = localeId

    @JvmStatic
    fun getCurrentLocale(): String? = localeId

    @JvmStatic
    fun getLocaleId(): String? = localeId

    @JvmStatic
    fun getLocaleTag(): String? = localeId

    @JvmStatic
    fun getLanguage(): String? = language ?: localeId?.let { trimRegion(it) }

    @JvmStatic
    fun currentLanguage(): String? = getLanguage()

    /** The language of a locale id ("pt_BR" gives "pt", "zh_TW" gives "cht"). */
    @JvmStatic
    fun getLanguage(id: String?): String? = if (id == null) null else trimRegion(id)

    @JvmStatic
    fun languageOf(id: String?): String? = getLanguage(id)

    @JvmStatic
    fun languageCode(id: String?): String? = getLanguage(id)

    @JvmStatic
    fun getLanguageCode(id: String): String = trimRegion(id)

    @JvmStatic
    fun toLangCode(id: String): String = trimRegion(id)

    @JvmStatic
    fun resolveLang(id: String): String = trimRegion(id)

    @JvmStatic
    fun resolveLanguage(id: String?): String? = getLanguage(id)

    @JvmStatic
    fun normalizeLanguage(code: String): String = trimRegion(code)

    @JvmStatic
    fun trimRegion(id: String): String {
        val parts = split(id)
        val lang = parts[0].lowercase(Locale.US)
        return when (lang) {
            "zh" -> {
                val region = parts.getOrNull(1)?.lowercase(Locale.US)
                if (region == "tw" || region == "hk" || region == "mo" || region == "hant") "cht" else "chs"
            }
            "iw" -> "he"
            "in" -> "id"
            "nb", "nn" -> "no"
            else -> lang
        }
    }

    @JvmStatic
    fun buildLocaleId(language: String, country: String?): String =
        if (country.isNullOrEmpty()) language else language + "_" + country

    @JvmStatic
    fun resolveLocaleId(language: String, country: String?): String = buildLocaleId(language, country)

    /** The country of a locale id, lower case, or null if it names none. */
    @JvmStatic
    fun getCountry(id: String?): String? =
        if (id == null) null else split(id).getOrNull(1)?.lowercase(Locale.US)

    @JvmStatic
    fun getRegion(id: String?): String? = getCountry(id)

    private fun split(id: String): List<String> = id.split('_', '-').filter { it.isNotEmpty() }.ifEmpty { listOf(id) }

    @JvmStatic
    fun localeOf(id: String): Locale {
        val parts = split(id)
        return if (parts.size > 1) Locale(parts[0], parts[1]) else Locale(parts[0])
    }

    @JvmStatic
    fun urlEncode(id: String?): String = URLEncoder.encode(id ?: "", "UTF-8")

    /** The date pattern (month and day) of a locale id. */
    @JvmStatic
    fun getDateFormat(id: String?): String {
        val lang = getLanguage(id)
        return when {
            getCountry(id) == "us" || lang == "en" && getCountry(id) == null -> "MMM d"
            lang == "ja" || lang == "ko" || lang == "chs" || lang == "cht" -> "M/d"
            else -> "d MMM"
        }
    }

    private fun country(): String? = getCountry(localeId) ?: Locale.getDefault().country.lowercase(Locale.US).ifEmpty { null }

    @JvmStatic
    fun isUsa(): Boolean = country() == "us"

    @JvmStatic
    fun isUk(): Boolean = country() == "gb"

    @JvmStatic
    fun isRussia(): Boolean = country() == "ru"

    @JvmStatic
    fun isFinland(): Boolean = country() == "fi"

    @JvmStatic
    fun isRussianLocale(): Boolean = getLanguage() == "ru"

    /** The widget help is written in Russian. */
    @JvmStatic
    fun isWidgetHelpAvailable(): Boolean = isRussianLocale()

    @JvmStatic
    fun isFacebookHidden(): Boolean = isRussianLocale()

    @JvmStatic
    val isRtl: Boolean
        get() = getLanguage() in RTL_LANGUAGES

    @JvmStatic
    val rtl: Boolean
        get() = isRtl

    @JvmStatic
    val mirrored: Boolean
        get() = isRtl

    /** Listeners told when the locale changes. */
    class LocaleSignal {
        private val listeners = ArrayList<() -> Any?>()

        fun add(listener: () -> Any?) {
            synchronized(listeners) { listeners.add(listener) }
        }

        fun remove(listener: () -> Any?) {
            synchronized(listeners) { listeners.remove(listener) }
        }

        fun subscribe(listener: () -> Any?) = add(listener)

        fun unsubscribe(listener: () -> Any?) = remove(listener)

        fun addListener(listener: () -> Any?) = add(listener)

        fun removeListener(listener: () -> Any?) = remove(listener)

        fun fire() {
            val copy = synchronized(listeners) { ArrayList(listeners) }
            for (listener in copy) listener()
        }
    }
}

/** The text for an English key in the current locale: see [Strings.translate]. */
fun translate(key: String?): String = Strings.translate(key)

/** The pattern for an English key in the current locale, with {0}, {1}... filled in. */
fun translateFormat(pattern: String?, vararg args: Any?): String = Strings.translateFormat(pattern, *args)

fun settingsTitle(): String = Strings.settingsTitle()

/** The text for an English key in the current locale: see [Strings.localize]. */
fun localize(key: String?): String = Strings.localize(key)
