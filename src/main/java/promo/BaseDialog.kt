/*
 * Base for a promo dialog: callers set text, labels and callbacks, and subclasses render in
 * refresh() and clean up in onFinish(). confirm() and cancel() forward to the positive and
 * negative callbacks, and finish() sets finished before its hook runs. resolveLanguage() matches
 * the device locale against the comma-separated list given to setLanguages().
 */
package promo

import text.CharClass
import app.core.Clock
import i18n.Strings

abstract class BaseDialog {

    var title: CharSequence? = null

    var message: CharSequence? = null

    var positiveLabel: CharSequence? = null

    var negativeLabel: CharSequence? = null

    var storeUrl: String? = null

    var okText: String = "OK"

    var placeholder: String = "?"

    var cancelable: Boolean = false
    var visible: Boolean = false
    var onPositive: (() -> Unit)? = null
    var onNegative: (() -> Unit)? = null

    var onDismiss: (() -> Unit)? = null

    protected var startTime: Long = 0
    var shown: Boolean = false
        private set

    protected var deviceLanguage: String? = null
        private set
    private var supportedLanguages: String? = null

    protected var finished: Boolean = false
        private set


    abstract fun refresh()

    fun setLanguages(deviceLanguage: String?, supportedLanguages: String?) {
        this.deviceLanguage = deviceLanguage
        this.supportedLanguages = supportedLanguages
    }

    /**
     * shown is set before onPositive runs, so the callback already sees it as true.
     */
    protected fun confirm() {
        shown = true
        onPositive?.invoke()
    }

    protected fun cancel() {
        onNegative?.invoke()
    }

    /**
     * Picks the device language if it is supported, otherwise English if supported.
     * Returns null when no supported languages are set or neither matches.
     */
    protected fun resolveLanguage(): String? {
        var resolvedLanguage: String? = Strings.getLanguage(Strings.getLocale() ?: error("Required value was null."))

        // Ukrainian is mapped to Russian before matching, so with supported "en,ru" a "uk" device
        // gets "ru" and a "de" device falls back to "en".
        if (resolvedLanguage == "uk") resolvedLanguage = "ru"

        // The locale is read above this point, so a null locale throws even when
        // supportedLanguages is null.
        val supported = supportedLanguages?.split(",".toRegex())?.toTypedArray() ?: return null
        if (!CharClass.contains(supported, resolvedLanguage))
            resolvedLanguage = null

        if (resolvedLanguage == null)
            if (CharClass.contains(supported, "en"))
                resolvedLanguage = "en"
        return resolvedLanguage
    }

    fun finish() {
        finished = true
        onFinish()
    }

    abstract fun onFinish()

    /**
     * True only once more than 2000 ms have passed since startTime; with startTime left at 0 it is
     * true.
     */
    fun isDelayElapsed(): Boolean =
            Clock.currentTimeMillis() - startTime > 2000
}
