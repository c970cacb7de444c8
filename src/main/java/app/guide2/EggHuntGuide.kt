/*
 * Shows a welcome dialog for an Easter egg hunt on launch, after logging an analytics event.
 * Either dialog button completes the guide.
 */
package app.guide2

import app.telemetry.Analytics
import i18n.Strings
import yo.lib.mp.model.options.EggHuntOptions

class EggHuntGuide(host: GuideController): TimerGuide(host) {

    override fun onLaunch() {
        val params = HashMap<String, String>()
        params["action"] = "welcome"
        Analytics.instance.logEvent("eggHunt", params)
        val dialog = host.win.nativeUi.createDialog()
        dialog.message = Strings.get("Easter egg hunt")
        dialog.positiveLabel = Strings.format("Try to find {0} eggs we have hidden in YoWindow", "16")
        dialog.okText = Strings.get("Start")
        dialog.storeUrl = "egg_hunt_welcome"
        dialog.onPositive = { complete() }
        dialog.onNegative = {
            if (dialog.isDelayElapsed()) {
                EggHuntOptions.isWelcomeSeen = true
            }
            complete()
        }
        dialog.refresh()
    }
}
