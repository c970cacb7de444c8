/*
 * Opens an external web page, tagged with an airport referral parameter, each time the tap handler
 * fires.
 */
package app.airport

import app.flags.AppBuildInfo
import app.ui3.TapListener
import rs.lib.mp.pixi.PixiEvent

class OpenWebsiteListener : TapListener.TapHandler() {
    override fun onTap(e: PixiEvent) {
        AppBuildInfo.Flags.openUrl("http://weatherapp.example?ref=airport_neon")
    }
}
