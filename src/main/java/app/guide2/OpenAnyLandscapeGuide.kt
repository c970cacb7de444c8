/*
 * Shows the shared dialog offering any landscape for free. The positive button opens the landscape
 * picker, and the negative one records the offer as seen.
 */
package app.guide2

import app.telemetry.Analytics
import i18n.Strings
import yo.lib.mp.model.options.GeneralOptions

class OpenAnyLandscapeGuide(host: GuideController) : BaseViewGuide(host) {

    init {
        this.view.message = Strings.get("Open any landscape for free")
        // No positive label is shown, unlike the single-landscape dialog.
        this.view.positiveLabel = null
        this.view.okText = Strings.get("Select a landscape")
        this.view.storeUrl = "open_any_landscape"
    }

    override fun onOpenClicked() {
        this.host.win.openPritaVan()
    }

    override fun onDismissClicked() {
        if (!active) return
        complete()
    }

    override fun onNewClicked() {
        // Taps before the dialog's delay has passed are ignored, so the offer is not marked as
        // seen.
        if (this.view.isDelayElapsed()) {
            GeneralOptions.wasOpenAnyLandscapeSeen = true
            Analytics.logEvent("open_any_landscape_offered", null)
        }
    }

}
