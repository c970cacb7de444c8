package app.guide2

import app.telemetry.Analytics
import i18n.Strings
import yo.lib.mp.model.options.GeneralOptions

/**
 * Dialog telling that photo landscapes can now show water; "Try" opens the landscape selection.
 * Marked seen under "waterOnPhoto" once the dialog delay has passed.
 */
class WaterOnPhotoGuide(host: GuideController) : BaseViewGuide(host) {

    init {
        this.view.message = Strings.get("Water on photo landscapes")
        this.view.positiveLabel = Strings.get("Add water to your photo")
        this.view.okText = Strings.get("Try")
    }

    override fun onOpenClicked() {
        this.host.win.openPritaVan()
    }

    override fun onDismissClicked() {
        if (!active) return
        complete()
    }

    override fun onNewClicked() {
        if (this.view.isDelayElapsed()) {
            GeneralOptions.markFeatureSeen(FEATURE_ID)
            Analytics.logEvent("water_on_photo_seen", null)
        }
    }

    companion object {
        private const val FEATURE_ID = "waterOnPhoto"
    }
}
