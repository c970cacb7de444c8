/*
 * Shows a countdown notice to free users whose temporary unlock is ending, then relocks them when
 * the countdown runs out. shouldShowGuide throttles the notice with recheckIntervalMs and requires
 * the billing and remote-config conditions. Each onLaunch adjusts the countdown in
 * GeneralOptions.paymentIsBackSoonRuGuide and stamps its timestamp before showDialog runs.
 * isPaymentExpired reads that shared state to pick the title, the message and the positive label.
 * Any dismissal completes the guide.
 */
package app.guide

import android.content.DialogInterface
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import androidx.appcompat.app.AlertDialog
import app.guide2.TimerGuide
import app.telemetry.CrashReporting
import app.time.TimeUtils
import app.core.Clock
import app.core.DebugFlags
import i18n.Strings
import store.StoreNavigator
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.mp.R
import yo.lib.mp.model.options.GeneralOptions

class PaymentBackSoonGuide(host: MainGuideController) : TimerGuide(host) {
    private var shownTimestamp: Long = 0

    companion object {
        /**
         * The guide repeats at most every 10 seconds in debug builds and every 24 hours otherwise.
         */
        private val recheckIntervalMs = if (DebugFlags.isDebug) 10 * 1000L else 24 * 3600 * 1000L
        fun shouldShowGuide(): Boolean {
            if (!YoModel.isFree) return false

            val currentTime = TimeUtils.currentTimeMs()
            val lastShown = GeneralOptions.paymentIsBackSoonRuGuide.timestamp
            if (!TimeUtils.isUnset(lastShown)) {
                val dt = currentTime - lastShown
                if (dt < recheckIntervalMs) return false
            }

            val controller = YoModel.requireBillingController()
            val model = controller.model
            // All four must hold: the unlocked-for-people flag is on, there is no unlimited
            // subscription, "payment_is_back_ru" is true, and "can_unlock_for_ru" is false.
            return model.isUnlockedForPeople &&
                    !model.isUnlimitedSubscribed &&
                    YoModel.remoteConfig.getBoolean("payment_is_back_ru") &&
                    !YoModel.remoteConfig.getBoolean("can_unlock_for_ru")
        }
    }

    private fun showDialog() {
        val controller = host as MainGuideController

        // The title, the message and the positive label each call isPaymentExpired, so they always
        // agree for a single showing.
        val title = if (isPaymentExpired()) "ВРЕМЕННЫЙ доступ ко всем функциям завершен" else
            "Бесплатный период заканчивается"
        val builder = AlertDialog.Builder(controller.mainFragment.requireContext())
        val countdown = GeneralOptions.paymentIsBackSoonRuGuide.countdown
        val message = if (isPaymentExpired()) {
            "\nВозможность оплаты в Google Play вернулась. \n" +
                    "Пожалуйста, поддержите проект и оплатите подписку.\n"
        } else {
            val s = SpannableStringBuilder()
            s.append("\nРанее мы временно разрешили пользоваться YoWindow бесплатно. Тогда оплата в Google Play была невозможна. Теперь подписку можно оформить. ВРЕМЕННЫЙ бесплатный период заканчивается. Пожалуйста, поддержите проект.\n\n")
            // p marks where the countdown line starts, so the bold span covers only "Осталось
            // дней: N" and not the paragraph before it.
            val p = s.length
            s.append("Осталось дней: $countdown")
            s.setSpan(StyleSpan(Typeface.BOLD), p, s.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            s
        }
        builder.setMessage(message)
        builder.setTitle(title)
        builder.setIcon(R.drawable.ic_yowindow_circle_icon)
        builder.setCancelable(true)
        // The negative button opens the store.
        builder.setNegativeButton(Strings.translate("Снимите ограничения")) { _, _ ->
            openSettingsFromDialog(controller)
        }
        builder.setPositiveButton(if(isPaymentExpired()) "Продолжить" else "OK") { _, _ ->
            onOkClicked()
        }
        builder.setOnDismissListener { d -> onDialogDismissed(d) }

        val dialog = builder.create()
        shownTimestamp = Clock.now()
        dialog.show()
    }

    private fun openSettingsFromDialog(controller: MainGuideController) {
        val activity = controller.mainFragment.requireActivity()
        StoreNavigator.openStore(activity, 0, 23)
    }

    private fun onOkClicked() {
        // nop
    }

    private fun onDialogDismissed(dialog: DialogInterface) {
        complete()
    }

    /**
     * The first launch sets the countdown to 7, and each later launch lowers it by one. Example:
     * the eighth launch takes it from 1 to 0, clears isUnlockedForPeople and shows the expired
     * text. A further launch would give -1, which is reported as an exception.
     */
    override fun onLaunch() {
        val now = TimeUtils.currentTimeMs()
        val options = GeneralOptions
        if (TimeUtils.isUnset(options.paymentIsBackSoonRuGuide.timestamp)) {
            options.paymentIsBackSoonRuGuide.countdown = 7
        } else {
            options.paymentIsBackSoonRuGuide.countdown--
            if (options.paymentIsBackSoonRuGuide.countdown <= 0) {
                val controller = YoModel.requireBillingController()
                val model = controller.model
                // shouldShowGuide requires this flag to be true.
                model.isUnlockedForPeople = false
            }
            if (options.paymentIsBackSoonRuGuide.countdown < 0) {
                CrashReporting.instance.reportException(IllegalStateException("paymentIsBackSoonRuGuide.countdown < 0"))
            }
        }
        // The stamp is written after the countdown is updated, so isPaymentExpired, called from
        // showDialog, already sees the timestamp as set.
        options.paymentIsBackSoonRuGuide.timestamp = now
        showDialog()
    }

    /**
     * The notice counts as expired only once a launch has stamped the timestamp and the countdown
     * is 0 or below. While the timestamp is unset, the countdown value is ignored.
     */
    private fun isPaymentExpired(): Boolean {
        val options = GeneralOptions
        return options.paymentIsBackSoonRuGuide.countdown <= 0 && !TimeUtils.isUnset(options.paymentIsBackSoonRuGuide.timestamp)
    }
}
