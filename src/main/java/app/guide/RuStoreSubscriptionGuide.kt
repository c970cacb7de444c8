/*
 * Announces that a store subscription is now available, using a native-UI dialog built when the
 * guide launches. launchOnStart sets the timer guide to launch on start. The positive action opens
 * the store intent from the main fragment. The negative action marks the offer as seen only after
 * the dialog's delay has elapsed, and onDismissed finishes the dialog.
 */
package app.guide

import android.text.SpannableStringBuilder
import app.telemetry.Analytics
import app.guide2.TimerGuide
import promo.BaseDialog
import store.StoreNavigator
import yo.lib.mp.model.options.GeneralOptions

class RuStoreSubscriptionGuide(controller: MainGuideController) : TimerGuide(controller) {

    /**
     * Kept so onDismissed can finish the dialog; it stays null until onLaunch runs.
     */
    private var dialog: BaseDialog? = null

    init {
        launchOnStart = true
    }

    override fun onLaunch() {
        val controller = host as MainGuideController
        val mainFragment = controller.mainFragment
        val dialog = controller.win.nativeUi.createDialog()
        dialog.message = "Подписка на YoWindow в RuStore заработала"
        val positiveLabel = SpannableStringBuilder()
        positiveLabel.append("Без рекламы. Без ограничений.")
        dialog.positiveLabel = positiveLabel
        dialog.okText = "Подписаться"
        dialog.storeUrl = "all_landscapes_available"
        dialog.onPositive = {
            val activity = mainFragment.requireContext()
            val intent = StoreNavigator.storeIntent(activity, 0)
            mainFragment.startActivity(intent)
        }
        // A negative tap before the delay has elapsed neither logs the event nor sets
        // isRuSubscriptionOffered.
        dialog.onNegative = {
            if (dialog.isDelayElapsed()) {
                Analytics.instance.logEvent("ru_subscription_offer_seen", null)
                GeneralOptions.isRuSubscriptionOffered = true
            }
        }
        // refresh is called only after every text field and callback has been assigned.
        dialog.refresh()
        this.dialog = dialog
    }

    override fun onDismissed() {
        this.dialog?.finish()
    }
}
