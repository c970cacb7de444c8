// Stand-in for the Android banner controller, which shows an ad network's banner (no ad SDK is
// available to this build). Written from its callers (QuasaRelBase, RadarFragment). It loads no
// ad: every load reports that no ad is available, so the base controller keeps its "remove ads"
// stub state and its own retry timing; it shows no view and adds nothing to the layout.
package yo.app.view.ads

import android.content.Context
import android.view.View
import rs.lib.mp.ad.JsonErrorMapper
import v4.AppContext
import yo.lib.mp.model.ad.BannerController

class AndroidBannerController(
    val adUnitId: String,
    val context: Context,
    private val rootView: View,
) : BannerController(AppContext.instance) {

    /** There is never a platform banner. */
    private val noBanner = object : JsonErrorMapper {}

    override fun doUpdateBannerContainerHeight(value: Int) {
    }

    override fun doDeleteBanner() {
    }

    override fun doGetBanner(): JsonErrorMapper = noBanner

    override fun doGetWindowWidth(): Int = rootView.width

    override fun doLoadBanner() {
        isLoading = true
        // No ad network: the request fails at once with "no ad available".
        adFailedToLoad()
    }

    override fun doPause() {
    }

    override fun doResume() {
    }

    override fun doUpdateBanner() {
    }

    override fun doUpdateStub(title: String?, price: String?) {
    }

    override fun doStubVisibleChange(visible: Boolean) {
    }
}
