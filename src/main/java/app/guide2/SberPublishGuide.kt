/*
 * Shows the shared dialog with a fixed Russian-language announcement. The positive button opens a
 * URL from remote config when one is set, and the negative button records the feature as seen
 * after the dialog's delay.
 */
package app.guide2

import app.flags.AppBuildInfo
import app.telemetry.Analytics
import i18n.Strings
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralOptions

class SberPublishGuide(host: GuideController) : BaseViewGuide(host) {

    init {
        view.message = "Сбер версия"
        view.positiveLabel = "Качайте YoWindow для Сбер Бокс и Сбер Портал! Бесплатно и без рекламы."
        view.okText = "OK"
        view.storeUrl = "sber_gradient"
        view.setLanguages("https://${YoModel.rootDomain}/img/forever/sber_publish", "ru")
        // Replaces the okText set above: Open when remote config supplies a URL, OK otherwise.
        // publishUrl works here even though it is declared below, because it is a getter with no
        // backing field.
        view.okText = Strings.get(if (publishUrl != null) "Open" else "OK")

    }

    val publishUrl: String?
        get() = YoModel.remoteConfig.getString("sber_publish_url")

    override fun onOpenClicked() {
        val url = publishUrl
        if (url != null) AppBuildInfo.Flags.openUrl(url)
    }

    override fun onDismissClicked() {
        if (!active) return
        complete()
    }

    override fun onNewClicked() {
        if (view.isDelayElapsed()) {
            GeneralOptions.markFeatureSeen("sberPublish")
            Analytics.logEvent("sber_publish_seen", null)
        }
    }
}
