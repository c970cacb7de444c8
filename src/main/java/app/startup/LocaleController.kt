/*
 * Keeps the app's string tables in step with the device locale. Construction installs a
 * LocaleLoadTask in Strings. On a configuration change whose language differs from the last one
 * applied, applyLocale maps the locale to a supported tag and sets it in Strings. It then loads
 * that tag's strings from the raw locale resource and refreshes DateNames.
 */
package app.startup

import android.content.res.Configuration
import app.startup2.LocaleLoadTask
import app.telemetry.CrashReporting
import java.io.IOException
import java.io.InputStream
import java.util.Locale
import kotlinx.serialization.json.JsonElement
import json.JsonCasts
import i18n.DateNames
import i18n.Strings
import rs.lib.mp.json.JsonStreamParser
import v4.AppContext
import v4.Logger
import yo.app.R
import yo.lib.mp.model.YoModel

class LocaleController {
    /**
     * Starts as the JVM default, so a first configuration change in the same language does
     * nothing.
     */
    private var currentLocale: Locale = Locale.getDefault()

    init {
        Strings.localeLoadTask = LocaleLoadTask()
    }

    private fun applyLocale(locale: Locale) {
        val language = locale.language
        val country = locale.country
        var tag = Strings.buildLocaleId(language, country)
        // The support check uses the tag with its region trimmed, but Strings receives the full
        // tag when it is supported. Any unsupported language falls back to "en".
        val trimmedTag = Strings.trimRegion(tag)
        val isSupported = YoModel.SUPPORTED_LANGUAGES.indexOf(trimmedTag) != -1
        if (!isSupported) {
            tag = "en"
        }
        Strings.setLocale(tag)
        Strings.setLanguage(tag)
        val input = AppContext.getInstance().getContext().getResources().openRawResource(R.raw.locale)
        loadStrings(input, tag)
        // currentLocale is updated after the load, even when the load found no JSON.
        currentLocale = locale
        DateNames.update()
    }

    fun onConfigurationChanged(newConfig: Configuration) {
        val newLocale = newConfig.locale
        // Only the language is compared, so a change of country alone keeps the current strings.
        if (newLocale.getLanguage() != this.currentLocale.getLanguage()) {
            applyLocale(newLocale)
        }
    }

    fun loadStrings(input: InputStream?, locale: String) {
        fun loadJson(stream: InputStream?): JsonElement? {
            try {
                // A null stream returns null before parsing, and an IOException is reported and
                // also gives null.
                return JsonStreamParser.parse(stream ?: return null)
            } catch (e: IOException) {
                CrashReporting.instance.report(e)
            }
            return null
        }
        val json = loadJson(input)
        // With no JSON, Strings.setStrings is skipped, so whatever strings Strings already held
        // stay in place and only a warning is logged.
        if (json == null) {
            val message = "locale was not found, locale=" + locale
            Logger.warn(message)
            return
        }
        Strings.setStrings(locale, JsonCasts.toJsonObject(json))
    }
}
