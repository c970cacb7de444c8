// Stand-in for the native popup (splash) ad controller, which shows an ad network's native ad in a
// dialog over the main fragment (app.debug.MainFragment) (no ad SDK is available to this build). Written from its caller
// (QuasaRelBase). It loads no ad: there is never a dialog to open, so openDialog reports at once
// that no ad was shown by running the close callback.
package yo.app.view.ads

import androidx.fragment.app.Fragment
import yo.lib.mp.model.ad.NativePopupAdController

class AndroidSimpleNativePopupAdController(private val fragment: Fragment) : NativePopupAdController() {
    private var disposed = false

    override fun dispose() {
        disposed = true
    }

    override fun openDialog(function0: Function0<*>?) {
        if (disposed) return
        // No ad is available: the caller's follow-up runs as if the dialog had closed.
        function0?.invoke()
    }
}
