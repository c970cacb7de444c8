/*
 * Base for a prompt that unlocks a feature through purchase or a rewarded video, holding labels,
 * day counts and callbacks for a subclass. The public unlock(), openFeature(), update() and
 * purchase() only forward to abstract hooks. Rewarded video results flow through
 * handleRewardResult().
 */
package promo

import text.CharClass
import i18n.Strings
import rs.lib.mp.event.EventDispatcher
import yo.lib.mp.model.ad.RewardedVideoResult

abstract class FeatureUnlockPrompt(
        protected val featureName: String?,
        protected val description: String?,
        protected val durationDays: Int
) {

    val dispatcher = EventDispatcher()

    var active = true

    var headline: String? = null

    var subtitle: String? = null
    var unlockLabel: String = Strings.get("Get Full Version")

    var actionLabel: String? = null

    var secondaryLabel: String? = null
    var canSkip = true

    var daysLeft = 0

    var purchasable = true

    var unlocked = true

    var rewardedCallback: ((RewardedVideoResult) -> Unit)? = null

    /**
     * By default, dismissing opens the feature, because openFeature() calls onOpened().
     */
    var dismissAction: () -> Unit = { openFeature() }

    var unlockHandler: (() -> Unit)? = null

    /** Called when the prompt is cancelled (back or a tap outside). */
    var onCancel: (() -> Unit)? = null

    val tryLabel: String
        get() = Strings.get("Try")

    /**
     * Any nonzero count, negative included, counts as having days left.
     */
    val hasDaysLeft: Boolean
        get() = daysLeft != 0

    val daysLeftText: String
        get() = Strings.get("Days left:") + " " + daysLeft

    val notNowLabel: String
        get() = Strings.get("Not now")

    val finalDayText: String
        get() = Strings.get("Final day")

    private var hintText: String? = null
    /**
     * Falls back to the localized default text until setHint() is given a non-null value.
     */
    protected val hint: String
        get() = hintText ?: Strings.get("Watch a short video to unlock the feature")

    fun setHint(value: String?) {
        hintText = value
    }

    protected abstract fun onUpdate()
    protected abstract fun onPurchase()
    protected abstract fun onOpened()
    protected abstract fun onUnlock(callback: () -> Unit)
    abstract fun onPurchaseChanged(value: Boolean)

    /**
     * A result with id 6 skips openFeatureCallback, but every result still reaches
     * rewardedCallback and then update().
     */
    protected fun handleRewardResult(result: RewardedVideoResult) {
        if (result.id != 6) {
            openFeatureCallback()
        }
        rewardedCallback?.invoke(result)
        update()
    }

    fun unlock(callback: () -> Unit) = onUnlock(callback)

    fun openFeature() = onOpened()

    fun update() = onUpdate()

    fun purchase() = onPurchase()

    /**
     * Must be assigned before handleRewardResult() gets a result whose id is not 6, or reading it
     * throws.
     */
    protected lateinit var openFeatureCallback: () -> Unit

    protected var supportedLanguages: String? = null

    /**
     * Picks the current language if it is supported, otherwise English if supported.
     * Returns null when no supported languages are set or neither matches.
     */
    protected fun resolveLanguage(): String? {
        // Matches the same way as in BaseDialog: "uk" becomes "ru", then the supported list is
        // checked, then "en" is the fallback. A null supportedLanguages returns null.
        var resolvedLanguage: String? = Strings.getLanguage(Strings.getCurrentLocale())

        if (resolvedLanguage == "uk") resolvedLanguage = "ru"

        val supported = supportedLanguages?.split(",".toRegex())?.toTypedArray() ?: return null
        if (!CharClass.contains(supported, resolvedLanguage))
            resolvedLanguage = null

        if (resolvedLanguage == null)
            if (CharClass.contains(supported, "en"))
                resolvedLanguage = "en"
        return resolvedLanguage
    }

    companion object
}
