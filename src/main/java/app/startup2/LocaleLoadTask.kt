/*
 * Picks the app locale from the device default and falls back to English when that language is not
 * supported. It always loads the English strings, then the localized table for any other language.
 * The chosen id is applied to Strings when the task finishes, and the pending locale is cleared
 * afterwards.
 */
package app.startup2

import android.content.Context
import app.core.Clock
import app.core.DebugFlags
import app.core.Log2
import i18n.Strings
import app.startup.Host
import rs.lib.mp.task.CoroutineTask
import rs.lib.mp.task.TaskEvent
import v4.AppContext
import yo.app.R
import yo.lib.mp.model.YoModel
import java.util.Locale

class LocaleLoadTask : CoroutineTask(Clock.dispatcher) {
    /**
     * Assigned in doRun and read in doFinish, so doRun must complete before the task finishes.
     */
    private lateinit var localeId: String

    private var lang: String? = null

    override fun doAfterFinish() {
        Strings.pendingLocale = null
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        Strings.setLocaleId(localeId)
        Strings.setLang(localeId)
    }

    override fun doRun() {
        val locale = Locale.getDefault()
        val language = locale.language
        val country = locale.country
        localeId = Strings.resolveLocaleId(language, country)
        lang = Strings.resolveLang(localeId)
        val langIndex = YoModel.SUPPORTED_LANGUAGES.indexOf(lang)
        // Example: a device language that resolves to a lang missing from SUPPORTED_LANGUAGES
        // gives indexOf -1, so both localeId and lang become "en".
        if (langIndex == -1) {
            localeId = "en"
            lang = "en"
        }

        val context: Context = AppContext.getInstance().getContext()
        // The English table is loaded for every locale, before any localized table.
        val stream = context.resources.openRawResource(R.raw.locale_en)
        Host.localeController.loadStrings(stream, "en")

        if (!DebugFlags.verboseLogging) {
            Log2.logInfo("locale lang=$lang")
        }

        if (lang != null && lang != "en") {
            val stream = context.resources.openRawResource(R.raw.locale)
            Host.localeController.loadStrings(stream, localeId)
        }
    }
}
