/*
 * Offers to add a photo landscape. On launch it resets the offer's launch counter and shows a
 * prompt whose positive button starts a LandscapeDiscoveryGuide tooltip. The tooltip's finish
 * event, or a dismissed prompt, leads to onSkipped or to completion. remindMe, set by the negative
 * button, decides whether the offer is rescheduled.
 */
package app.guide2

import app.telemetry.Analytics
import app.core.Clock
import app.core.Log2 as Log
import i18n.Strings
import rs.lib.mp.event.ObjectEventListener
import yo.lib.mp.model.options.GeneralOptions

class PhotoLandscapeGuide(host: GuideController): TimerGuide(host) {
    private var remindMe = false
    private var tooltip: LandscapeDiscoveryGuide? = null

    private val cancelListener = object : ObjectEventListener<Guide> {
        override fun onEvent(value: Guide) {
            val tooltip = tooltip
            if (tooltip == null) throw IllegalStateException("Required value was null.")
            Log.i("cancelled=${tooltip.landscapeSelected}")
            if (tooltip.landscapeSelected) {
                onSkipped()
            }
            this@PhotoLandscapeGuide.tooltip = null
            // onSkipped may already have completed this guide, so this check keeps complete from
            // running twice.
            if (!active) return
            complete()
        }
    }

    private fun onSkipped() {

        Log.i("skipped, remindMe=$remindMe")

        val options = GeneralOptions

        // Once a photo landscape exists, the offer is not rescheduled and this path returns
        // without completing.
        if (options.wasPhotoLandscapeMade) {
            return
        }

        if (remindMe) {
            options.scheduleNextLaunchOffer(OPTION_NAME, 2)
        }

        if (!active) return

        complete()
    }

    private fun showPhotoPrompt() {
        val dialog = host.win.nativeUi.createDialog()
        dialog.positiveLabel = Strings.get("Add your photo to YoWindow")
        dialog.okText = Strings.get("Add")
        dialog.storeUrl = "eiffel_tower"
        dialog.visible = true
        dialog.cancelable = true
        dialog.placeholder = Strings.get("Remind Me Later")
        dialog.onPositive = { showTooltip() }
        // remindMe is set only here, copying dialog.cancelable, which this prompt sets to true.
        dialog.onNegative = { remindMe = dialog.cancelable }
        dialog.onDismiss = { onSkipped() }
        dialog.refresh()
    }

    private fun showTooltip() {
        Analytics.instance.logEvent("photo_landscape_button_discovery", null)
        val tooltip = LandscapeDiscoveryGuide(host)
        tooltip.launchOnStart = true
        tooltip.title = Strings.get("Add your photo to YoWindow")
        tooltip.setGalleryAndCameraButtonsDiscoveryFlag(true)
        tooltip.mode = 2
        tooltip.events.add(cancelListener)
        this.tooltip = tooltip
        // start2 runs only after cancelListener is attached and tooltip is stored, since the
        // listener requires tooltip to be non-null.
        tooltip.start2()
    }

    override fun onLaunch() {
        Clock.instance.clear()
        Analytics.instance.logEvent("photo_landscape_guide_launch", null)
        GeneralOptions.setNextOfferLaunchCount(OPTION_NAME, -1L)
        showPhotoPrompt()
    }

    companion object {
        private const val OPTION_NAME = "photoLandscape"
    }
}
