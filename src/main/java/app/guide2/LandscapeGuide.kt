/*
 * Offers one landscape in the shared dialog. Its manifest name becomes the message, the positive
 * button opens that landscape, and the negative button records the feature as seen.
 */
package app.guide2

import app.telemetry.Analytics
import i18n.Strings
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.options.GeneralOptions

class LandscapeGuide(host: GuideController, private val landscapeId: String, storeUrl_: String?) : BaseViewGuide(host) {
    /**
     * Defaults to landscapeId and is the key written and logged by onNewClicked.
     */
    var featureId: String = this.landscapeId

    init {
        this.view.storeUrl = storeUrl_
        val info = LandscapeInfoCollection.get(this.landscapeId)
        val manifest  = info.manifest
        val title = manifest.name
        // Construction fails when the manifest has no name, since the message is built from it.
        checkNotNull(title)
        this.view.message = Strings.get(title)
        this.view.positiveLabel = Strings.get("New landscape")
        this.view.okText = Strings.get("Open")
    }

    override fun onOpenClicked() {
        this.host.win.openLandscape(this.landscapeId, false)
    }

    override fun onDismissClicked() {
        if (!active) return
        complete()
    }

    override fun onNewClicked() {
        // Marks the feature as seen and logs only once the dialog's delay has passed; a tap before
        // then does nothing.
        if (this.view.isDelayElapsed()) {
            GeneralOptions.markFeatureSeen(this.featureId)
            val breadcrumb = HashMap<String, Any>()
            breadcrumb.put("featureId", this.featureId)
            Analytics.logEvent("new_landscape_offered", breadcrumb)
        }
    }

}
